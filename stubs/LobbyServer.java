/*
 * Stand-in for the lobby server (not the real one): a plain HTTP server for trying and testing
 * the game's lobby client, ServerProtocol. Players, contact details and entries live in memory;
 * the competitions come from competitions.txt beside this file.
 *
 * Run from the project root: java stubs/LobbyServer.java [port]   (port 8080 unless told)
 *
 * It answers POST /glbs/asn1, also when the request line carries the absolute URL (as sent to a
 * proxy). Each body is protocol byte 3, a message id and its fields; a reject is -128, a code
 * from LobbyException's table and a length-prefixed text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LobbyServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> contactDetails = new HashMap<>();
    static final Map<String, Integer> entries = new HashMap<>();
    static final List<String[]> competitions = new ArrayList<>();
    static int lastToken;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String line : Files.readAllLines(Path.of("stubs", "competitions.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                competitions.add(line.split(";"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/glbs/asn1", exchange -> {
            try {
                handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        });
        server.start();
        System.out.println("lobby stand-in listening on localhost:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        int protocol = in.readByte();
        int message = in.readByte();
        System.out.println("message " + message + " " + exchange.getRequestURI());
        if (protocol != 3) {
            reject(out, 1, "protocol " + protocol);
        } else if (message == 0) {
            register(in, out);
        } else if (message == 11) {
            authenticate(in, out);
        } else if (message == 77) {
            extension(in, out);
        } else {
            reject(out, 1, "message " + message);
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    static String text(DataInputStream in, int length) throws IOException {
        byte[] text = new byte[length];
        in.readFully(text);
        return new String(text);
    }

    static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeByte(text.length());
        out.writeBytes(text);
    }

    static void reject(DataOutputStream out, int code, String info) throws IOException {
        out.writeByte(-128);
        out.writeByte(code);
        writeText(out, info);
    }

    /**
     * Gamer tag, password and extra data, each length-prefixed.
     */
    static String[] userInfo(DataInputStream in) throws IOException {
        return new String[] {text(in, in.readUnsignedByte()), text(in, in.readUnsignedByte()), text(in, in.readUnsignedByte())};
    }

    /**
     * A free tag, or one carrying a token from an earlier answer 10, is registered; a taken one
     * gets a token and free alternatives.
     */
    static void register(DataInputStream in, DataOutputStream out) throws IOException {
        String[] user = userInfo(in);
        int token = in.readInt();
        if (token == 0 && passwords.containsKey(user[0])) {
            out.writeByte(10);
            out.writeInt(++lastToken);
            List<String> free = new ArrayList<>();
            for (int n = 1; free.size() < 3; n++) {
                String tag = user[0].substring(0, Math.min(user[0].length(), 26)) + n;
                if (!passwords.containsKey(tag)) {
                    free.add(tag);
                }
            }
            out.writeByte(free.size());
            for (String tag : free) {
                writeText(out, tag);
            }
        } else {
            passwords.put(user[0], user[1]);
            out.writeByte(1);
        }
    }

    static void authenticate(DataInputStream in, DataOutputStream out) throws IOException {
        String tag = text(in, in.readUnsignedByte());
        String password = text(in, in.readUnsignedByte());
        if (!passwords.containsKey(tag)) {
            reject(out, 14, tag);
        } else if (!passwords.get(tag).equals(password)) {
            reject(out, 6, tag);
        } else {
            out.writeByte(12);
        }
    }

    /**
     * Header, task id and inner message id; answered with 78 and the inner answer id, or 78,
     * -128 and a code.
     */
    static void extension(DataInputStream in, DataOutputStream out) throws IOException {
        in.readFully(new byte[12]);
        in.readInt();
        int message = in.readByte();
        out.writeByte(78);
        if (message == 6) {
            competitions(in, out);
        } else if (message == 4) {
            userInfo(in);
            String[] competition = competition(in.readInt());
            if (competition == null || !competition[1].equals("0")
                || entries.getOrDefault(competition[0], 0) >= Integer.parseInt(competition[7])) {
                out.writeByte(-128);
                out.writeByte(17);
            } else {
                out.writeByte(5);
                out.writeShort(entries.merge(competition[0], 1, Integer::sum));
            }
        } else if (message == 1) {
            String tag = userInfo(in)[0];
            String details = text(in, in.readUnsignedByte());
            contactDetails.put(tag + "/" + in.readByte(), details);
            out.writeByte(100);
        } else if (message == 2) {
            String tag = userInfo(in)[0];
            out.writeByte(3);
            writeText(out, contactDetails.getOrDefault(tag + "/" + in.readByte(), ""));
        } else {
            out.writeByte(-128);
            out.writeByte(29);
        }
    }

    static String[] competition(int id) {
        for (String[] competition : competitions) {
            if (Integer.parseInt(competition[0]) == id) {
                return competition;
            }
        }
        return null;
    }

    /**
     * The competitions of the type and subtype asked for, from offset, at most limit of them.
     */
    static void competitions(DataInputStream in, DataOutputStream out) throws IOException {
        text(in, in.readUnsignedByte());
        String type = String.valueOf(in.readByte());
        String subtype = text(in, in.readUnsignedByte());
        in.readByte();
        int offset = in.readShort();
        int limit = in.readShort();
        List<String[]> found = new ArrayList<>();
        for (String[] competition : competitions) {
            if (competition[2].equals(type) && competition[3].equals(subtype)) {
                found.add(competition);
            }
        }
        List<String[]> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        out.writeByte(7);
        out.writeShort(found.size());
        out.writeByte(page.size());
        for (String[] competition : page) {
            out.writeInt(Integer.parseInt(competition[0]));
            out.writeByte(Integer.parseInt(competition[1]));
            for (int i = 4; i < 8; i++) {
                out.writeInt(Integer.parseInt(competition[i]));
            }
            out.writeByte(competition.length - 8);
            for (int i = 8; i < competition.length; i++) {
                out.writeShort(competition[i].length());
                out.writeBytes(competition[i]);
            }
        }
    }
}
