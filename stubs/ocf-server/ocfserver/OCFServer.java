/*
 * Stand-in for the OCF server and its card readers, which can't be had here.
 * It answers the OCF wire protocol on port 8080 of this machine from state kept
 * in memory, and a person inserts and removes cards by typing
 * "insert <reader> <card type>" and "remove <reader>" at its standard input.
 */
package ocfserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OCFServer {

    /**
     * The port that the client's OCFClientSocket names.
     */
    public static final int PORT = 8080;

    private static final int NO_BLOCK = 0x1;

    private final Properties settings;
    private final Map<String, String> serverProperties = new LinkedHashMap<>();
    private final List<String> readers;
    private final List<String> cardTypes;
    private final Map<Long, Client> clients = new HashMap<>();
    private final Map<String, CardState> cardInReader = new HashMap<>();
    private final Map<Long, CardState> cards = new HashMap<>();
    private long nextHandle = 1;

    /**
     * A registered client.
     */
    private static class Client {
        long handle;
        String name;
        boolean registered = true;
        Map<String, String> properties = new LinkedHashMap<>();
        LinkedList<Long> inserted = new LinkedList<>();
        LinkedList<Long> removed = new LinkedList<>();
    }

    /**
     * A card in a reader, with all that it holds.
     */
    private static class CardState {
        long handle;
        String type;
        String reader;
        boolean present = true;
        Client lockOwner;
        int resets;
        String pin;
        Map<String, String> properties = new LinkedHashMap<>();
        Map<String, String> userNames = new HashMap<>();
        Map<String, String> passwords = new HashMap<>();
        Map<String, PrivateKey> keys = new HashMap<>();
        Map<String, byte[]> certificates = new LinkedHashMap<>();
        List<String> applets = new ArrayList<>();
    }

    /**
     * An answer other than success: OCFstatus=OCF_<name>, with a message for OCF_Exception.
     */
    private static class Status extends Exception {
        final String name;

        Status(String name, String message) {
            super(message);
            this.name = name;
        }

        Status(String name) {
            this(name, null);
        }
    }

    /**
     * The parameters of a request, decoded from base64, in the order sent.
     */
    private static class Params {
        final List<byte[]> values = new ArrayList<>();

        Params(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String item : text.split("&")) {
                values.add(Base64.getDecoder().decode(item.substring(item.indexOf('=') + 1)));
            }
        }

        byte[] bytes(int i) throws Status {
            if (i >= values.size()) {
                throw new Status("ParameterError");
            }
            return values.get(i);
        }

        String string(int i) throws Status {
            return new String(bytes(i));
        }

        long number(int i) throws Status {
            try {
                return Long.parseLong(string(i).trim());
            } catch (NumberFormatException e) {
                throw new Status("ParameterError");
            }
        }
    }

    /**
     * The values of a successful answer, one name=base64 line each.
     */
    private static class Reply {
        final StringBuilder text = new StringBuilder("OCFstatus=OCF_Success\n");

        Reply add(String name, Object value) {
            text.append(name).append('=').append(Base64.getEncoder().encodeToString(String.valueOf(value).getBytes()))
                    .append('\n');
            return this;
        }

        Reply list(Iterable<String> items) {
            return add("list", String.join(" ", items));
        }
    }

    /**
     * Reads the settings and puts the cards named there into their readers.
     */
    public OCFServer(Properties settings) throws GeneralSecurityException, IOException {
        this.settings = settings;
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("property.")) {
                serverProperties.put(name.substring("property.".length()), settings.getProperty(name));
            }
        }
        readers = words(settings.getProperty("readers"));
        cardTypes = words(settings.getProperty("cards"));
        for (String reader : readers) {
            String type = settings.getProperty("insert." + reader);
            if (type != null) {
                insert(reader, type);
            }
        }
    }

    private static List<String> words(String text) {
        return text == null || text.isBlank() ? new ArrayList<>() : Arrays.asList(text.trim().split("\\s+"));
    }

    /**
     * Starts listening on the port; each connection is served by a thread of its own.
     */
    public void start() throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(PORT));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // the connection failed; go on listening
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Answers one request and closes the connection.
     */
    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            String body = line == null ? "" : answer(line);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + body
                    + "</body></html>\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * Answers a request line "GET /type/module/method?params HTTP/1.0".
     */
    String answer(String requestLine) {
        String[] words = requestLine.split(" ");
        String target = words.length > 1 ? words[1] : "";
        int query = target.indexOf('?');
        String[] path = (query < 0 ? target : target.substring(0, query)).split("/");
        try {
            if (path.length != 4) {
                throw new Status("ParameterError");
            }
            Params p = new Params(query < 0 ? null : target.substring(query + 1));
            Reply r = path[1].equals("CardService") ? cardService(path[2] + "." + path[3], p)
                    : ocfService(path[3], p);
            return r.text.toString();
        } catch (Status e) {
            return "OCFstatus=OCF_" + e.name + (e.getMessage() == null ? "" : "\nmsg=" + e.getMessage());
        } catch (IllegalArgumentException e) {
            return "OCFstatus=OCF_ParameterError";
        } catch (InterruptedException e) {
            return "OCFstatus=OCF_Timeout";
        }
    }

    private Client client(Params p, int i) throws Status {
        Client c = clients.get(p.number(i));
        if (c == null) {
            throw new Status("InvalidClientHandle");
        }
        return c;
    }

    private CardState card(Params p, int i) throws Status {
        CardState c = cards.get(p.number(i));
        if (c == null) {
            throw new Status("InvalidCardHandle");
        }
        return c;
    }

    /**
     * Waits on the server's state until woken, or until the deadline passes.
     * @return false when the deadline had passed.
     */
    private boolean await(Client client, long deadline) throws Status, InterruptedException {
        if (!client.registered) {
            throw new Status("InvalidClientHandle");
        }
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            return false;
        }
        wait(left);
        if (!client.registered) {
            throw new Status("InvalidClientHandle");
        }
        return true;
    }

    private static long deadline(long timeout) {
        return timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
    }

    /**
     * The card in a reader that matches the card type, reader and AID, an empty one matching any.
     */
    private CardState findCard(String type, String reader, String aid) {
        for (String name : readers) {
            CardState c = cardInReader.get(name);
            if (c != null && (reader.isEmpty() || reader.equals(name)) && (type.isEmpty() || type.equals(c.type))
                    && (aid.isEmpty() || c.applets.contains(aid))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Calls of type OCF, module OCFService.
     */
    private synchronized Reply ocfService(String method, Params p) throws Status, InterruptedException {
        Reply r = new Reply();
        switch (method) {
        case "register": {
            Client c = new Client();
            c.handle = nextHandle++;
            c.name = p.string(0);
            clients.put(c.handle, c);
            return r.add("clienthandle", c.handle);
        }
        case "deregister": {
            Client c = client(p, 0);
            c.registered = false;
            clients.remove(c.handle);
            for (CardState card : cards.values()) {
                if (card.lockOwner == c) {
                    card.lockOwner = null;
                }
            }
            notifyAll();
            return r;
        }
        case "listClients": {
            List<String> names = new ArrayList<>();
            for (Client c : clients.values()) {
                names.add(c.name);
            }
            return r.list(names);
        }
        case "listCardsConfigured":
            return r.list(cardTypes);
        case "listReadersConfigured":
            client(p, 0);
            return r.list(readers);
        case "listCardServices": {
            String type = p.string(0);
            return cardTypes.contains(type) ? r.list(words(settings.getProperty("card." + type + ".services"))) : r;
        }
        case "listProperties":
            return r.list(serverProperties.keySet());
        case "getProperty": {
            String value = serverProperties.get(p.string(0));
            return value == null ? r : r.add("value", value);
        }
        case "setProperty":
            serverProperties.put(p.string(0), p.string(1));
            return r;
        case "deleteProperty":
            serverProperties.remove(p.string(0));
            return r;
        case "listClientProperties":
            return r.list(client(p, 0).properties.keySet());
        case "getClientProperty": {
            String value = client(p, 0).properties.get(p.string(1));
            if (value == null) {
                throw new Status("NoSuchProperty");
            }
            return r.add("value", value);
        }
        case "setClientProperty":
            client(p, 0).properties.put(p.string(1), p.string(2));
            return r;
        case "deleteClientProperty":
            client(p, 0).properties.remove(p.string(1));
            return r;
        case "isCardPresent":
            client(p, 0);
            if (findCard(p.string(1), p.string(2), "") == null) {
                throw new Status("NoCard");
            }
            return r;
        case "waitForCardInserted": {
            Client c = client(p, 0);
            String reader = p.string(2);
            if (!reader.isEmpty() && !readers.contains(reader)) {
                throw new Status("ReaderNotSupported");
            }
            long deadline = deadline(p.number(5));
            CardState card;
            while ((card = findCard(p.string(1), reader, p.string(3))) == null) {
                if ((p.number(4) & NO_BLOCK) != 0) {
                    throw new Status("NoCard");
                }
                if (!await(c, deadline)) {
                    throw new Status("Timeout");
                }
            }
            return r.add("cardhandle", card.handle);
        }
        case "waitForCardRemoved": {
            Client c = client(p, 0);
            CardState card = card(p, 1);
            while (card.present) {
                await(c, Long.MAX_VALUE);
            }
            return r;
        }
        case "waitForAnyCardInserted":
        case "waitForAnyCardRemoved": {
            Client c = client(p, 0);
            LinkedList<Long> events = method.equals("waitForAnyCardInserted") ? c.inserted : c.removed;
            while (events.isEmpty()) {
                await(c, Long.MAX_VALUE);
            }
            return r.add("cardhandle", events.removeFirst());
        }
        case "waitForCardReset": {
            Client c = client(p, 0);
            CardState card = card(p, 1);
            int resets = card.resets;
            while (card.resets == resets) {
                if (!card.present) {
                    throw new Status("InvalidCardHandle");
                }
                await(c, Long.MAX_VALUE);
            }
            return r;
        }
        case "getTerminalInfo": {
            client(p, 0);
            String reader = p.string(1);
            String value = readers.contains(reader) ? settings.getProperty("reader." + reader + "." + p.string(2)) : null;
            if (value == null) {
                throw new Status("NoSuchProperty");
            }
            return r.add("String", value);
        }
        case "getATR":
            return r.add("String", settings.getProperty("card." + card(p, 0).type + ".atr"));
        case "getCardType":
            return r.add("String", card(p, 0).type);
        case "getReaderName":
            return r.add("String", card(p, 0).reader);
        case "getSlotID":
            card(p, 0);
            return r.add("slotid", 0);
        case "listCardProperties":
            client(p, 0);
            return r.list(card(p, 1).properties.keySet());
        case "getCardProperty": {
            client(p, 0);
            String value = card(p, 1).properties.get(p.string(2));
            return value == null ? r : r.add("value", value);
        }
        case "setCardProperty":
            client(p, 0);
            card(p, 1).properties.put(p.string(2), p.string(3));
            return r;
        case "deleteCardProperty":
            client(p, 0);
            card(p, 1).properties.remove(p.string(2));
            return r;
        case "lock": {
            Client c = client(p, 0);
            CardState card = card(p, 1);
            if (card.lockOwner == c) {
                throw new Status("DoubleLock");
            }
            long deadline = System.currentTimeMillis() + p.number(2);
            while (card.lockOwner != null) {
                if (!await(c, deadline)) {
                    throw new Status("Timeout");
                }
                if (!card.present) {
                    throw new Status("InvalidCardHandle");
                }
            }
            card.lockOwner = c;
            return r;
        }
        case "unlock": {
            Client c = client(p, 0);
            CardState card = card(p, 1);
            if (card.lockOwner != null && card.lockOwner != c) {
                throw new Status("CardLocked");
            }
            card.lockOwner = null;
            notifyAll();
            return r;
        }
        case "reset":
            client(p, 0);
            card(p, 1).resets++;
            notifyAll();
            return r;
        default:
            throw new Status("Exception", "unknown method " + method);
        }
    }

    /**
     * Calls of type CardService; the method is named module.method.
     */
    private synchronized Reply cardService(String method, Params p) throws Status {
        Client c = client(p, 0);
        CardState card = card(p, 1);
        if (card.lockOwner != null && card.lockOwner != c) {
            throw new Status("CardLocked");
        }
        Reply r = new Reply();
        switch (method) {
        case "PinCardService.validatePin":
        case "PinCardService.validateAndUnlock":
            if (!p.string(2).equals(card.pin)) {
                throw new Status("VerifyError");
            }
            return r;
        case "PinCardService.changePin":
            if (!p.string(2).equals(card.pin)) {
                throw new Status("VerifyError");
            }
            card.pin = p.string(3);
            return r;
        case "UserInfoCardService.getUserInfo": {
            String name = card.userNames.get(p.string(2));
            return name == null ? r : r.add("uitag", p.string(2)).add("username", name);
        }
        case "UserInfoCardService.getUserPassword": {
            String password = card.passwords.get(p.string(2));
            return password == null ? r : r.add("uitag", p.string(2)).add("password", password);
        }
        case "UserInfoCardService.setUserInfo":
            card.userNames.put(p.string(2), p.string(3));
            return r;
        case "UserInfoCardService.setUserPassword":
            card.passwords.put(p.string(2), p.string(3));
            return r;
        case "UserInfoCardService.deleteUserInfo":
            card.userNames.remove(p.string(2));
            card.passwords.remove(p.string(2));
            return r;
        case "KeyImportCardService.importPrivateKey":
            try {
                card.keys.put(p.string(2),
                        KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(p.bytes(3))));
            } catch (GeneralSecurityException e) {
                throw new Status("Exception", "not a PKCS#8 RSA private key");
            }
            return r;
        case "KeyImportCardService.importCertificate":
            card.certificates.put(p.string(2), p.bytes(3));
            return r;
        case "KeyImportCardService.readCertificates": {
            List<String> tokens = new ArrayList<>();
            for (byte[] certificate : card.certificates.values()) {
                tokens.add(Base64.getEncoder().encodeToString(certificate));
            }
            return r.list(tokens);
        }
        case "CardletAdminCardService.loadApplet":
            card.applets.add(p.string(2));
            return r;
        case "CardletAdminCardService.listApplets":
            for (String applet : card.applets) {
                r.add("String", applet);
            }
            return r;
        case "CardletAdminCardService.unloadApplet":
            card.applets.remove(p.string(3));
            return r;
        case "CardletAdminCardService.unloadAllApplets":
            card.applets.clear();
            return r;
        case "SignatureCardService.sign": {
            PrivateKey key = card.keys.get(p.string(2));
            if (key == null) {
                throw new Status("Exception", "no key " + p.string(2) + " on the card");
            }
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(key);
                signature.update(p.bytes(4));
                return r.add("signedData", hex(signature.sign()));
            } catch (GeneralSecurityException e) {
                throw new Status("Exception", "cannot sign with key " + p.string(2));
            }
        }
        case "PassThruCardService.sendCommandAPDU": {
            byte[] command = p.bytes(2);
            // No card is asked: the stub replies 6700 to a command shorter than four bytes and
            // otherwise echoes the command after 9000, whereas a real card computes its own
            // response and puts the status word last.
            return r.add("responseData", command.length < 4 ? "6700" : "9000" + hex(command));
        }
        default:
            throw new Status("Exception", "unknown method " + method);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b & 0xff));
        }
        return s.toString();
    }

    /**
     * Inserts a new card of the type into the reader. The card gets the PIN, applets
     * and user info of its type, and a new RSA key "default" whose public key is
     * written to the file that the settings name.
     */
    public synchronized void insert(String reader, String type) throws GeneralSecurityException, IOException {
        if (!readers.contains(reader) || !cardTypes.contains(type)) {
            throw new IllegalArgumentException("unknown reader or card type: " + reader + " " + type);
        }
        if (cardInReader.containsKey(reader)) {
            throw new IllegalArgumentException("reader " + reader + " holds a card already");
        }
        CardState card = new CardState();
        card.handle = nextHandle++;
        card.type = type;
        card.reader = reader;
        String prefix = "card." + type + ".";
        card.pin = settings.getProperty(prefix + "pin");
        card.applets.addAll(words(settings.getProperty(prefix + "applets")));
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(prefix + "userinfo.")) {
                String[] key = name.substring((prefix + "userinfo.").length()).split("\\.");
                (key[1].equals("name") ? card.userNames : card.passwords).put(key[0], settings.getProperty(name));
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        card.keys.put("default", pair.getPrivate());
        String file = settings.getProperty("publickey.file");
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(pair.getPublic().getEncoded());
            }
        }
        cardInReader.put(reader, card);
        cards.put(card.handle, card);
        for (Client c : clients.values()) {
            c.inserted.add(card.handle);
        }
        notifyAll();
    }

    /**
     * Removes the card from the reader; its handle ends and its lock is released.
     */
    public synchronized void remove(String reader) {
        CardState card = cardInReader.remove(reader);
        if (card == null) {
            throw new IllegalArgumentException("no card in reader " + reader);
        }
        cards.remove(card.handle);
        card.present = false;
        card.lockOwner = null;
        for (Client c : clients.values()) {
            c.removed.add(card.handle);
        }
        notifyAll();
    }

    /**
     * Starts the server with the settings file named first on the command line,
     * then inserts and removes cards as typed at the standard input.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        OCFServer server = new OCFServer(settings);
        server.start();
        System.out.println("OCF server stand-in listening on port " + PORT
                + "; type: insert <reader> <card type> | remove <reader>");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 3 && words[0].equals("insert")) {
                    server.insert(words[1], words[2]);
                } else if (words.length == 2 && words[0].equals("remove")) {
                    server.remove(words[1]);
                } else if (!line.isBlank()) {
                    System.out.println("usage: insert <reader> <card type> | remove <reader>");
                    continue;
                }
                System.out.println("ok");
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        Thread.currentThread().join();
    }
}
