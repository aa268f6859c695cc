/*
 * Implements a client for a binary request/response protocol carried over HTTP POST, with all
 * connection and session state held in static fields, so only one exchange can run at a time.
 * Callers first set the header ids, server host and user info. Each public request then opens a
 * connection, writes the protocol byte 3 and a message id, and adds the request fields. It reads a
 * response whose first byte must also be 3, checks the expected reply id, parses the reply and
 * closes the connection. Errors close the connection and surface as LobbyException carrying a byte
 * code.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ServerProtocol {

    private static String serverUrl;

    private static HttpConnection connection;
    private static DataInputStream inputStream;
    private static DataOutputStream outputStream;

    /**
     * Three big-endian ints (version, instance id, platform id) sent at the start of every request
     * that goes through beginRequest.
     */
    private static byte[] header = new byte[12];

    /**
     * Fixed-capacity buffers, so setUserInfo must be given a name of at most 28 bytes and a
     * password of at most 32, or arraycopy throws.
     */
    private static byte[] userName = new byte[28];

    private static int userNameLength = 0;

    private static byte[] password = new byte[32];

    private static int passwordLength = 0;

    /**
     * Grows on demand and is reused, so it can be longer than extraDataLength, which alone says
     * how many bytes are valid.
     */
    private static byte[] extraData = null;

    private static int extraDataLength = 0;

    private static byte[] deviceId = null;

    /**
     * Used together with proxyPort only when useProxy is true, in which case the request goes
     * through ProxyHttpConnection rather than Connector.
     */
    static String proxyHost = null;

    private static int proxyPort = 8080;

    public static boolean useProxy = false;

    /**
     * Parallel arrays indexed by competition position, replaced on each getCompetitions call and
     * sized to the count that call returns.
     */
    public static int[] competitionIds;    
    public static byte[] competitionStates;
    public static int[] competitionStarts;
    public static int[] competitionEnds;
    public static int[] competitionPrizes;
    public static int[] competitionLimits;
    public static byte[][][] competitionMetaData;

    /**
     * Hide Constructor, use only static members.
     */
    private ServerProtocol() {}

    public static void setHeaderIds(int version, int instanceId,
                                    int platformId, long deviceId) {

        // Counts i down from 3 to 0 and stores the low byte before shifting, so each int lands
        // big-endian: a version of 0x01020304 gives header[0..3] = 01 02 03 04.
        for (int i = 4; --i >= 0; ) {
            header[i] = (byte) version;
            version >>>= 8;
            header[4 + i] = (byte) instanceId;
            instanceId >>>= 8;
            header[8 + i] = (byte) platformId;
            platformId >>>= 8;
        }
        // A zero device id leaves any previously stored value untouched, and a nonzero one is
        // stored as eight big-endian bytes.
        if (deviceId != 0) {
            ServerProtocol.deviceId = new byte[8];
            for (int i = 8; --i >= 0; ) {
                ServerProtocol.deviceId[i] = (byte) deviceId;
                deviceId >>>= 8;
            }
        }
    }

    public static void setServerHost(String host) {
        String path = "";
        if (host.indexOf('/') < 0) {
            path = "/glbs/asn1";
        }
        ServerProtocol.serverUrl = new StringBuffer().append("http://")
            .append(host).append(path).toString();
    }

    public static void setUserInfo(byte[] userName, int userNameLength,
                                   byte[] password, int passwordLength,
                                   byte[] extraData, int extraDataLength) {
        // Logs the name and extra data as text but prints only *** in place of the password.
        System.out.println(new StringBuffer()
            .append("setUserInfo(")
            .append(userName != null ?
                    new String(userName, 0, userNameLength) : "")
            .append(", ")
            .append(password != null ? "***" : "")
            .append(", ")
            .append(extraData != null ?
                    new String(extraData, 0, extraDataLength) : "")
            .append(")")
            .toString());
        // A zero or negative length copies nothing, but the length is still stored, so
        // writeUserInfo will later send an empty field.
        if (userNameLength > 0) {
            System.arraycopy(userName, 0, ServerProtocol.userName, 0, userNameLength);
        }
        ServerProtocol.userNameLength = userNameLength;
        if (passwordLength > 0) {
            System.arraycopy(password, 0, ServerProtocol.password, 0, passwordLength);
        }
        ServerProtocol.passwordLength = passwordLength;
        if (extraDataLength > 0) {
            if (ServerProtocol.extraData == null
                || ServerProtocol.extraData.length < extraDataLength) {
                ServerProtocol.extraData = new byte[extraDataLength];
            }
            System.arraycopy(extraData, 0, ServerProtocol.extraData, 0, extraDataLength);
        }
        ServerProtocol.extraDataLength = extraDataLength;
    }

    /**
     * Both opening steps of every exchange pass through here, and the two bytes written last form
     * the frame that readResponseHeader expects to see mirrored in the reply.
     */
    private static void openConnection(byte msgId)
        throws IOException, LobbyException {
        System.out.println(new StringBuffer()
            .append(msgId).append("@").append(serverUrl)
            .toString());
        if (useProxy) {
            connection = new ProxyHttpConnection(proxyHost, proxyPort,
                                                 serverUrl);
        } else {
            try {
                connection = (HttpConnection)Connector.open(serverUrl);
            } catch (Exception ex) {
                // Any failure to open a direct connection is reported as code 34, the same code
                // used for HTTP-level failures in readResponseHeader.
                throw new LobbyException((byte) 34);
            }
        }
        connection.setRequestMethod(HttpConnection.POST);
        outputStream = new DataOutputStream(connection.openOutputStream());
        outputStream.writeByte(3);
        outputStream.writeByte(msgId);
    }

    /**
     * Wraps a request in outer message 77, followed by the 12-byte header, a task id and the inner
     * message id. readMessageId unwraps the matching outer reply 78.
     */
    private static void beginRequest(int taskId, byte msgId)
        throws IOException, LobbyException {
        openConnection((byte) 77);
        outputStream.write(header, 0, header.length);
        outputStream.writeInt(taskId);
        outputStream.writeByte(msgId);
    }

    private static byte readMessageId()
        throws IOException, LobbyException {
        byte id;
        if (readResponseHeader() != 78) {
            failUnexpected();
        }
        // An inner id of -128 means the next byte is an error code, which is thrown after the
        // connection is closed.
        if ((id = inputStream.readByte()) == -128) {
            abort(inputStream.readByte());
        }
        return id;
    }

    /**
     * Each resource is nulled after closing, so calling this again, as abort and the request
     * methods may, does no further work.
     */
    private static void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException e) {
            // ignore
        }
    }

    private static byte readResponseHeader()
        throws IOException, LobbyException {
        int code;
        try {
            // With MIDP's HttpConnection, asking for the response code is what sends the posted
            // body, so any send failure shows up here and is mapped to code 34.
            code = connection.getResponseCode();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LobbyException((byte) 34);
        }
        if (code != HttpConnection.HTTP_OK) {
            System.out.println("HTTP response != OK: " + connection.getResponseCode()
                               + " " + connection.getResponseMessage());
            abort((byte) 34);
        }
        inputStream = new DataInputStream(connection.openInputStream());
        // The protocol byte is masked to compare unsigned, while the message id below is kept
        // signed so that the reject marker reads as -128.
        if ((code = inputStream.readByte() & 0xFF) != 3) {
            System.out.println("wrong protocol ID in response: " + code);
            abort((byte) 1);
        }
        code = inputStream.readByte();
        System.out.println("response msgId = " + code);
        // -128 marks a reject message
        if (code == -128) {
            readRejectMessage();
        }
        return (byte) code;
    }

    /**
     * A reject carries a one-byte error code and then one length byte followed by that many bytes
     * of text. Both are attached to the thrown exception.
     */
    private static void readRejectMessage()
        throws IOException, LobbyException {
        LobbyException ex = new LobbyException();
        ex.code = inputStream.readByte();
        ex.data = new byte[inputStream.readUnsignedByte()];
        inputStream.readFully(ex.data);
        System.out.println("Reject with error id : " + ex.code
                           + " and rejectInfo : " + new String(ex.data));
        closeConnection();
        throw ex;
    }

    private static void failUnexpected()
        throws IOException, LobbyException {
        abort((byte) 33);
    }

    private static void abort(byte code)
        throws IOException, LobbyException {
        closeConnection();
        throw new LobbyException(code);
    }

    /**
     * Writes three length-prefixed fields. writeByte keeps only the low eight bits, so each length
     * is sent as a single byte.
     */
    private static void writeUserInfo()
        throws IOException {
        outputStream.writeByte(userNameLength);
        if (userNameLength > 0) {
            outputStream.write(userName, 0, userNameLength);
        }
        outputStream.writeByte(passwordLength);
        if (passwordLength > 0) {
            outputStream.write(password, 0, passwordLength);
        }
        outputStream.writeByte(extraDataLength);
        if (extraDataLength > 0) {
            outputStream.write(extraData, 0, extraDataLength);
        }
    }

    public static byte[][] registerNewUser(byte[][] users)
        throws IOException, LobbyException {
        System.out.println("registerNewUserRequest"
                           + (users == null ? "" : " from alternative"));
        openConnection((byte) 0);
        writeUserInfo();
        // Without earlier user data, four zero bytes are sent. Otherwise the last array is written
        // raw with no length prefix, so it must already have the form the server expects.
        if (users == null || users.length < 1) {
            outputStream.writeInt(0);
        } else {
            outputStream.write(users[users.length - 1]);
        }
        switch (readResponseHeader()) {
            case 1:
                users = null;
                break;
            // Reply 10 starts with a 4-byte id and then a count n followed by n length-prefixed
            // entries. The id is stored last, so with n = 2 the result is [entry0, entry1, id].
            case 10:
                byte[] deviceId = new byte[4];
                inputStream.readFully(deviceId);
                users = new byte[inputStream.readUnsignedByte() + 1][];
                users[users.length - 1] = deviceId;
                for (int i = 0; i < users.length - 1; i++) {
                    users[i] = new byte[inputStream.readUnsignedByte()];
                    inputStream.readFully(users[i]);
                }
                break;
            default:
                // failUnexpected throws, so the break is never needed after it.
                failUnexpected();

        }
        closeConnection();
        return (users);
    }

    public static void authenticateUser()
        throws IOException, LobbyException {
        System.out.println("authenticateUserRequest"
                           + ", GamerTag(" + userNameLength + ") = " + new String(userName, 0, userNameLength)
                           + ", Pwd(" + passwordLength + ") = ***");
        // Sent as message 11 without the 12-byte header, and only name and password are written,
        // with no extra data field. The only accepted reply is 12.
        openConnection((byte) 11);
        outputStream.writeByte(userNameLength);
        outputStream.write(userName, 0, userNameLength);
        outputStream.writeByte(passwordLength);
        outputStream.write(password, 0, passwordLength);
        // check the response message id
        if (readResponseHeader() != 12) {
            failUnexpected();
        }
        closeConnection();
    }
    
    public static int getCompetitions(byte type, byte[] subtype,
                                      byte flags, int offset, int limit)
        throws IOException, LobbyException {
        System.out.println("getCompetitionsRequest("
                           + type + ",  " + new String(subtype) + ", " + flags + ")");
        // The offset and limit below are sent as shorts, and the reply count is one unsigned byte,
        // so at most 255 competitions come back per call.
        beginRequest(124, (byte) 6);
        outputStream.writeByte(userNameLength);
        outputStream.write(userName, 0, userNameLength);
        outputStream.writeByte(type);
        outputStream.writeByte(subtype.length);
        outputStream.write(subtype, 0, subtype.length);
        outputStream.writeByte(flags);
        outputStream.writeShort(offset);
        outputStream.writeShort(limit);
        // check the response message id
        if (readMessageId() != 7) {
            abort((byte) 30);
        }
        // The leading unsigned short of the reply is read and discarded.
        inputStream.readUnsignedShort();
        int count = inputStream.readUnsignedByte();
        competitionIds = new int[count];
        competitionStates = new byte[count];
        competitionStarts = new int[count];
        competitionEnds = new int[count];
        competitionPrizes = new int[count];
        competitionLimits = new int[count];
        // When the count is zero, the loop never runs and competitionMetaData stays null rather
        // than becoming an empty array.
        competitionMetaData = null;
        for (int i = 0; i < count; i++) {
            competitionIds[i] = inputStream.readInt();
            competitionStates[i] = inputStream.readByte();
            competitionStarts[i] = inputStream.readInt();
            competitionEnds[i] = inputStream.readInt();
            competitionPrizes[i] = inputStream.readInt();
            competitionLimits[i] = inputStream.readInt();
            // the field count is only taken from the first competition
            if (competitionMetaData == null) {
                // Every competition is given the number of metadata fields read from the first
                // one. Later records still carry their own count byte, which is skipped.
                competitionMetaData = new byte[count][inputStream.readUnsignedByte()][];
                System.out.println("Allocating space for ["
                    + count + "]x[" + competitionMetaData[0].length + "] meta data fields");
            } else {
                inputStream.skipBytes(1);
            }
            for (int j = 0; j < competitionMetaData[i].length; j++) {
                // Each metadata field is prefixed by an unsigned short length, so a single field
                // can hold up to 65535 bytes.
                competitionMetaData[i][j] = new byte[inputStream.readUnsignedShort()];
                System.out.println("Allocated " + competitionMetaData[i][j].length
                        + "bytes for field [" + i + "][" + j + "]");
                inputStream.readFully(competitionMetaData[i][j]);
                System.out.println("Read meta data: " + new String(competitionMetaData[i][j]));
            }
        }
        closeConnection();
        return(count);
    }

    public static int joinCompetition(int compId)
        throws IOException, LobbyException {
        System.out.println("joinCompetitionRequest("
                           + compId + ")");
        beginRequest(124, (byte) 4);
        writeUserInfo();
        outputStream.writeInt(compId);
        // check the response message id
        if (readMessageId() != 5) {
            abort((byte) 30);
        }
        // The parameter is reused to hold the reply's unsigned short, which is returned as the
        // result.
        compId = inputStream.readUnsignedShort();
        closeConnection();
        return (compId);
    }

    public static boolean registerContactDetails(byte[] contactDetails, byte type, boolean send)
        throws IOException, LobbyException {
        System.out.println("registerContactDetailsRequest("
                           + new String(contactDetails) + ", " + type + ", " + send + ")");
        // With send false, nothing goes over the network and false is returned, so the boolean
        // written below is always true.
        if (!send) {
            return(false);
        }
        beginRequest(124, (byte) 1);
        writeUserInfo();
        outputStream.writeByte(contactDetails.length);
        outputStream.write(contactDetails, 0, contactDetails.length);
        outputStream.writeByte(type);
        outputStream.writeBoolean(send);
        // check the response message id
        if (readMessageId() != 100) {
            abort((byte) 30);
        }
        closeConnection();
        return(true);
    }

    public static byte[] getContactDetails(byte type)
        throws IOException, LobbyException {
        System.out.println("getContactDetailsRequest("
                           + type + ")");
        beginRequest(124, (byte) 2);
        writeUserInfo();
        outputStream.writeByte(type);
        // check the response message id
        if (readMessageId() != 3) {
            abort((byte) 30);
        }
        // The reply holds one length byte followed by that many bytes, so the details returned are
        // at most 255 bytes long.
        byte[] contactDetails = new byte[inputStream.readUnsignedByte()];
        inputStream.readFully(contactDetails);
        closeConnection();
        return (contactDetails);
    }
}
