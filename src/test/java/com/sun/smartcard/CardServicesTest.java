/*
 * Each test builds a fresh "services" client and takes the card already in reader0 without
 * blocking. tearDown cleans the client up again. The tests that change card state put it back: the
 * PIN is changed and then restored, and applets and user info are deleted after use. Only the
 * signature test uses reader1, and its finally block empties it again.
 */
package com.sun.smartcard;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the six card services, against the OCF server stand-in.
 */
public class CardServicesTest {

    Smartcard sc;
    Card card;

    @Before
    public void setUp() throws Exception {
        // Called only for its effect and before the client is constructed; the returned server is
        // not kept.
        StandInServer.get();
        sc = new Smartcard("services", "1.0");
        // cardIn never blocks, so setUp throws SmartcardNoCardException if reader0 holds no card.
        card = SmartcardTest.cardIn(sc, SmartcardTest.READER0);
    }

    @After
    public void tearDown() {
        // Ending the client here keeps it out of the client list that later tests read.
        sc.cleanup();
    }

    @Test
    public void pinIsCheckedAndChanged() throws Exception {
        PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
        // The card is expected to start with the PIN "$$$$java". A wrong PIN makes
        // validateAndUnlock return false, but changePin throws SmartcardVerifyErrorException.
        assertTrue(pin.validatePin("$$$$java"));
        assertFalse(pin.validateAndUnlock("wrong"));
        try {
            pin.changePin("wrong", "12345678");
            fail();
        } catch (SmartcardVerifyErrorException e) {
        }
        pin.changePin("$$$$java", "12345678");
        assertFalse(pin.validatePin("$$$$java"));
        // Restores the starting PIN, so tests that validate "$$$$java" later still pass.
        pin.changePin("12345678", "$$$$java");
        assertTrue(pin.validateAndUnlock("$$$$java"));
    }

    @Test
    public void userInfoIsReadWrittenAndDeleted() throws Exception {
        UserInfoCardService ui = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
        // Expects an "AAA" entry on the card before this test writes anything.
        assertEquals("aaauser", ui.getUserInfo("AAA").getName());
        assertEquals("aaapassword", ui.getUserPassword("AAA"));
        ui.setUserInfo(new UserInfo("dtlogin", "testuser"));
        ui.setUserPassword("dtlogin", "PASSWORD");
        UserInfo info = ui.getUserInfo("dtlogin");
        assertEquals("dtlogin", info.getType());
        assertEquals("testuser", info.getName());
        assertEquals("PASSWORD", ui.getUserPassword("dtlogin"));
        ui.deleteUserInfo("dtlogin");
        // A deleted type reads back as null instead of throwing.
        assertNull(ui.getUserInfo("dtlogin"));
    }

    @Test
    public void keysAndCertificatesAreImported() throws Exception {
        KeyImportCardService kics = (KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(512);
        // getEncoded on an RSA private key yields PKCS#8 bytes, which is the form importPrivateKey
        // accepts.
        kics.importPrivateKey("testalias", kpg.generateKeyPair().getPrivate().getEncoded());
        // Six bytes that importCertificate stores as given, while importPrivateKey rejects them
        // with the message checked below.
        byte[] certificate = { 0x30, (byte) 0x82, 0x01, (byte) 0xBD, (byte) 0xFF, 0x00 };
        kics.importCertificate("testcert", certificate);
        // readCertificates enumerates each certificate as a Base64 string, so the bytes are
        // encoded before comparing.
        assertTrue(Collections.list(kics.readCertificates()).contains(Base64.getEncoder().encodeToString(certificate)));
        try {
            kics.importPrivateKey("broken", certificate);
            fail();
        } catch (SmartcardException e) {
            assertEquals("not a PKCS#8 RSA private key", e.getMessage());
        }
    }

    @Test
    public void appletsAreLoadedAndUnloaded() throws Exception {
        CardletAdminCardService cas = (CardletAdminCardService) card.getCardService(Card.CARDLETADMIN_CARD_SERVICE);
        Hashtable props = new Hashtable();
        props.put("prop1", "val1");
        cas.loadApplet("wallet", props);
        assertTrue(cas.listApplets().contains("wallet"));
        cas.unloadApplet(null, "wallet");
        assertFalse(cas.listApplets().contains("wallet"));
        cas.unloadAllApplets(null);
        // With no applets left, listApplets gives null, not an empty collection.
        assertNull(cas.listApplets());
    }

    @Test
    public void signatureVerifiesWithTheCardsPublicKey() throws Exception {
        StandInServer.get().insert("reader1", "CyberFlex");
        try {
            Card fresh = SmartcardTest.cardIn(sc, SmartcardTest.READER1);
            // Relies on /tmp/rsapublic holding an X.509-encoded RSA public key that matches the
            // card's "default" key.
            byte[] publicKey = Files.readAllBytes(Paths.get("/tmp/rsapublic"));
            SignatureCardService sign = (SignatureCardService) fresh.getCardService(Card.SIGNATURE_CARD_SERVICE);
            byte[] signed = sign.sign("default", "RSA", "Test string for sign".getBytes());
            // SHA1withRSA must match what the card produces for the "RSA" algorithm, or verify
            // returns false.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update("Test string for sign".getBytes());
            assertTrue(verifier.verify(signed));
            try {
                sign.sign("nosuchkey", "RSA", new byte[] { 1 });
                fail();
            } catch (SmartcardException e) {
                assertEquals("no key nosuchkey on the card", e.getMessage());
            }
        } finally {
            StandInServer.get().remove("reader1");
        }
    }

    @Test
    public void commandAPDUIsEchoed() throws Exception {
        PassThruCardService pass = (PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00 };
        // The reply is the status 90 00 followed by the echoed command. A one-byte command gets
        // only 67 00, the ISO 7816 wrong-length status.
        assertArrayEquals(new byte[] { (byte) 0x90, 0x00, 0x00, (byte) 0xA4, 0x04, 0x00 }, pass.sendCommandAPDU(select));
        assertArrayEquals(new byte[] { 0x67, 0x00 }, pass.sendCommandAPDU(new byte[] { 0x00 }));
    }
}
