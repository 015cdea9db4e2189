package com.sun.smartcard;

/**
 * This class defines the information associated with a
 * user. This class contains the name of the user and a type string.
 */
public class UserInfo {
    private String type;
    private String name;

    /**
     * Creates a new UserInfo object using an empty String as
     * the name and type of the UserInfo.
     */

    public UserInfo () {
        // Empty strings rather than null, so toString and the String copies never meet null.
        this("","");
    }

    /**
     * Creates a new UserInfo object using the value of the parameters
     * name and type as the name and type of the UserInfo respectively.
     * @param type The value of the type of the UserInfo
     * @param name The value of the name of the UserInfo
     */

    public UserInfo (String type, String name) {
        // Both arguments are copied through new String, so a null type or name throws
        // NullPointerException.
        this. type = new String (type);
        this. name = new String (name);
    }

    /**
     * Gets the <code>name</code> of the UserInfo object
     */

    public String getName () {
        return name;
    }

    /**
     * Gets the <code>type</code> of the UserInfo object
     */

    public String getType () {
        return type;
    }

    /**
     * Returns the String representation of the UserInfo object - The
     * String is of the format <i> type \n name \n</i>
     */
    public String toString () {
        return new String (type+"\n"+name+"\n");
    }
}
