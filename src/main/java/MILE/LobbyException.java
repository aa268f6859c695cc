/*
 * Exception carrying a one-byte lobby error code; its message and toString both come from a fixed
 * table of texts indexed by that code.
 */
package MILE;

final class LobbyException extends Exception {
    private static final String[] messages = {
        "Service Blocked", "Invalid Protocol", "Service Not Ready", "Service Unavailable",
        "", "Account Occupied", "Authentication Failed",
        "Bad Parameter Format", "", "", "", "Forbidden Characters", "Gamer Tag Blocked",
        "User Blocked", "Unknown Gamer Tag", "", "", "Competition Closed", "", "", "", "",
        "Data storage not allowed", "", "", "", "", "", "", "Extension Unknown", "Extension Error",
        "Extension unauthorized title", "Communication Error", "Unknown Error", "Connectivity Error"
    };
    public byte code;
    public byte[] data;

    LobbyException(){}
    
    public LobbyException(byte errorCode) {
        code = errorCode;
    }
    
    public String toString() {
        return getMessage();
    }
    
    /**
     * code indexes the 35-entry table directly, so only codes 0 to 34 have an entry; e.g. code 6
     * gives LobbyExc-6: Authentication Failed, and some codes give an empty text.
     */
    public String getMessage() {
        return "LobbyExc-" + code + ": " + messages[code];
    }
}
