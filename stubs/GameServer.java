/*
 * Stand-in for the game server, which can't be had: a plain HTTP server that speaks the protocol
 * of net.dalsalio.GatewayClient and net.renvatec.CommandSender and keeps real state (accounts,
 * sessions, a few network races whose entries close by its clock, and the horses nominated to
 * them). It is not the real server.
 *
 * Run: java stubs/GameServer.java [port] [seconds until the first race closes]
 * and point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    /** Replies GatewayClient understands: block 2 a session key, 3 data, 4 an error code. */
    static final int BLOCK_SESSION = 2, BLOCK_DATA = 3, BLOCK_ERROR = 4;
    /** Error codes LoginScreen shows: 3 bad login, 5 username in use, 8 bad e-mail. */
    static final int BAD_LOGIN = 3, NAME_IN_USE = 5, BAD_EMAIL = 8, NO_SESSION = 7;
    static final String[] NAMES = {"Sea Biscuit", "Iron Duke", "Night Owl", "Red Rover", "Blue Moon",
        "Quick Step", "Gold Rush", "Dust Devil", "Last Call", "Top Hat", "Big Sky", "Fair Wind"};

    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final List<Race> races = new ArrayList<>();
    final Random random = new Random();
    final long firstClose;
    int nextRaceId = 1;

    static final class Entry {
        String owner;
        int country;
        String nickname;
        byte[] horse = new byte[35];
    }

    final class Race {
        int id = nextRaceId++;
        int track, raceClass = 1, lowAge = 2, highAge = 10, sex = -1, seed, surface, distance, prize, number;
        int gates;
        long closeTime;
        List<Entry> field = new ArrayList<>();
        boolean madeUp;

        Race(long closeTime, int gates) {
            this.closeTime = closeTime;
            this.gates = gates;
            track = new int[] {2, 3, 4, 6, 8, 9}[random.nextInt(6)];
            seed = random.nextInt(10);
            surface = random.nextInt(2);
            distance = new int[] {12, 14, 16}[random.nextInt(3)];
            prize = (25 + 5 * random.nextInt(10)) * 1000;
            number = id;
        }

        /** Once entries have closed, the field is made up to size with horses of the house. */
        void makeUp() {
            if (madeUp || System.currentTimeMillis() < closeTime) {
                return;
            }
            madeUp = true;
            while (field.size() < Math.min(gates, 10)) {
                field.add(houseHorse());
            }
        }
    }

    GameServer(long firstClose) {
        this.firstClose = firstClose;
        long now = System.currentTimeMillis();
        races.add(new Race(now + firstClose, 14));
        Race small = new Race(now + 2 * firstClose, 6);
        while (small.field.size() < small.gates) {
            small.field.add(houseHorse());
        }
        races.add(small);
        races.add(new Race(now + 3 * firstClose, 14));
    }

    Entry houseHorse() {
        Entry e = new Entry();
        e.owner = "";
        e.nickname = NAMES[random.nextInt(NAMES.length)];
        byte[] h = e.horse;
        h[0] = (byte) (3 + random.nextInt(3));
        h[1] = (byte) random.nextInt(4);
        h[2] = (byte) random.nextInt(4);
        h[3] = (byte) (30 + random.nextInt(50));
        h[7] = (byte) (50 + random.nextInt(25));
        h[8] = (byte) (20 + random.nextInt(30));
        h[9] = (byte) (40 + random.nextInt(20));
        h[10] = (byte) (30 + random.nextInt(10));
        h[11] = (byte) (40 + random.nextInt(20));
        h[12] = (byte) (100 - h[11]);
        h[13] = (byte) random.nextInt(3);
        h[14] = (byte) random.nextInt(10);
        for (int i = 23; i < 27; i++) {
            h[i] = -1;
        }
        return e;
    }

    /** Races more than ten minutes past their close give way to new ones. */
    synchronized void renew() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < races.size(); i++) {
            if (races.get(i).closeTime + 600000 < now) {
                races.set(i, new Race(now + 3 * firstClose, 14));
            }
        }
    }

    Race race(int id) {
        for (Race r : races) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    synchronized byte[] handle(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        in.readUTF();
        in.readByte();
        int command = in.readByte();
        in.readByte();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(0);
        if (command == 1 || command == 2) {
            in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            boolean guest = command == 1 && in.readByte() != 0;
            String name = guest ? "" : in.readUTF();
            String password = guest ? "" : in.readUTF();
            String email = command == 1 && !guest ? in.readUTF() : "";
            int error = 0;
            if (command == 1 && passwords.containsKey(name)) {
                error = NAME_IN_USE;
            } else if (command == 1 && email.length() > 0 && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                error = BAD_EMAIL;
            } else if (command == 2 && !password.equals(passwords.get(name))) {
                error = BAD_LOGIN;
            }
            if (error != 0) {
                error(out, error);
            } else {
                if (command == 1) {
                    passwords.put(name, password);
                }
                String key = Long.toHexString(random.nextLong());
                sessions.put(key, name);
                out.writeByte(BLOCK_SESSION);
                out.writeUTF(key);
            }
        } else if (command == 3) {
            String player = sessions.get(in.readUTF());
            in.readInt();
            in.readInt();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            if (player == null) {
                error(out, NO_SESSION);
            } else {
                byte[] data = answer(player, new DataInputStream(new java.io.ByteArrayInputStream(payload)));
                out.writeByte(BLOCK_DATA);
                out.writeInt(data.length);
                out.write(data);
            }
        } else {
            error(out, NO_SESSION);
        }
        return buffer.toByteArray();
    }

    static void error(DataOutputStream out, int code) throws IOException {
        out.writeByte(BLOCK_ERROR);
        out.writeInt(code);
        out.writeByte(0);
    }

    /** CommandSender payloads: 1 race list, 2 tote board, 3 nomination, 4 the full race. */
    byte[] answer(String player, DataInputStream in) throws IOException {
        renew();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        long now = System.currentTimeMillis();
        int tag = in.readByte();
        if (tag == 1) {
            out.writeInt(races.size());
            for (Race r : races) {
                out.writeInt(r.id);
                out.writeByte(r.track);
                out.writeByte(r.raceClass);
                out.writeByte(r.lowAge);
                out.writeByte(r.highAge);
                out.writeByte(r.sex);
                out.writeByte(r.seed);
                out.writeByte(r.surface);
                out.writeByte(r.distance);
                out.writeInt(r.prize);
                out.writeByte(r.number);
                out.writeShort(100);
                out.writeByte(r.field.size());
                out.writeByte(0);
                out.writeInt((int) (r.closeTime - now));
            }
            return buffer.toByteArray();
        }
        Race r = race(in.readInt());
        if (r == null) {
            return buffer.toByteArray();
        }
        if (tag == 3) {
            Entry e = new Entry();
            e.owner = in.readUTF();
            e.country = in.readInt();
            e.nickname = in.readUTF();
            in.readFully(e.horse);
            int gate = -1;
            if (now < r.closeTime && r.field.size() < r.gates && gateOf(r, player) == -1) {
                gate = r.field.size();
                e.owner = player;
                r.field.add(e);
            }
            out.writeByte(gate);
            return buffer.toByteArray();
        }
        r.makeUp();
        out.writeInt((int) (r.closeTime - now));
        if (tag == 4) {
            out.writeByte(r.seed);
        }
        out.writeByte(r.field.size());
        for (Entry e : r.field) {
            out.writeUTF(e.owner);
            out.writeByte(e.country);
            out.writeUTF(e.nickname);
            out.write(e.horse);
        }
        out.writeByte(gateOf(r, player));
        return buffer.toByteArray();
    }

    static int gateOf(Race r, String player) {
        for (int i = 0; i < r.field.size(); i++) {
            if (r.field.get(i).owner.equals(player)) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long firstClose = (args.length > 1 ? Long.parseLong(args[1]) : 300) * 1000;
        GameServer game = new GameServer(firstClose);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            byte[] reply;
            try {
                reply = game.handle(exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, reply.length);
            } catch (IOException e) {
                reply = new byte[0];
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }
}
