/*
 * Runs the commands of a binary HTTP POST protocol on one background worker thread and stores the
 * login session in a record store. sendCommand queues one command at a time under lock and wakes
 * the worker. The worker writes the header and command payload, reads the reply, updates the
 * session and result fields, and reports the command, result code and any data to the listener.
 * The session record is read when the client is constructed and written after a session key
 * arrives or is cleared.
 */
package net.dalsalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GatewayClient implements Runnable {
    private ResultListener listener;
    /**
     * Persisted with the session and sent with commands 1, 2, 3 and 5.
     */
    private int sessionId = 1;
    /**
     * Written as one byte per request, so it wraps from 127 to -128.
     */
    private byte requestSeq = 0;
    private boolean guest;
    private String username;
    private String password;
    private String email;
    /**
     * Absolute time in milliseconds once readResponse adds the current time; 0 or negative values
     * are kept as read.
     */
    private long expiry;
    private String sessionKey;
    private int resultCode;
    private Object resultData;
    private boolean loggedIn;
    private int runCount;
    private HttpConnection connection;
    private DataOutputStream requestOut;
    private byte pendingCommand = 0;
    /**
     * Set only by sendCommand and cleared by the worker after the listener is told, so a second
     * command cannot overwrite the first.
     */
    private boolean commandPending;
    private final Object lock = new Object();
    private byte[] payload;

    public final void setListener(ResultListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Null becomes the empty string because DataOutputStream.writeUTF rejects null when
     * credentials are written.
     */
    public final void setUsername(String name) {
        if (name == null) {
            name = "";
        }
        this.username = name;
    }

    /**
     * Guest sessions hide the stored credentials: the name and password read as empty and the
     * email reads as "Guest".
     */
    public final String getUsername() {
        return guest ? "" : username;
    }

    public final void setPassword(String password) {
        if (password == null) {
            password = "";
        }
        this.password = password;
    }

    public final String getPassword() {
        return guest ? "" : password;
    }

    public final void setEmail(String email) {
        if (email == null) {
            email = "";
        }
        this.email = email;
    }

    public final String getEmail() {
        return guest ? "Guest" : email;
    }

    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The session is restored before the worker starts, so the first command already sees the
     * stored key and sessionId.
     */
    public GatewayClient(ResultListener listener) {
        this.listener = listener;
        restoreSession();
        new Thread(this).start();
    }

    /**
     * Results reported here run on the caller's thread: 10 when a command is already in flight,
     * and 0 for any command other than 1, 2, 3 or 5. Accepted commands are reported later from the
     * worker thread.
     */
    public final void sendCommand(byte command) {
        if (commandPending) {
            listener.onResult(command, 10, null);
            return;
        }

        switch (command) {
            case 1:
            case 2:
            case 3:
            case 5:
                synchronized (lock) {
                    pendingCommand = command;
                    commandPending = true;
                    lock.notify();
                }
                break;
            default:
                listener.onResult(command, 0, null);
        }
    }

    /**
     * Opens the store without creating it, so a missing store ends in the catch and returns false.
     * Returns true only when a record was read.
     */
    public final boolean restoreSession() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("N", false);
            boolean loaded = true;
            if (store.getNumRecords() == 0) {
                loaded = false;
            } else {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                byte[] data = records.nextRecord();
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                readSession(input);
                input.close();
                input = null;
                data = null;
            }
            store.closeRecordStore();
            return loaded;
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * The version int is read but not checked. The credential fields are present only when the
     * logged-in flag is true.
     */
    private void readSession(DataInputStream input) throws IOException {
        int version = input.readInt();
        loggedIn = input.readBoolean();
        if (loggedIn) {
            username = input.readUTF();
            password = input.readUTF();
            sessionKey = input.readUTF();
            guest = input.readBoolean();
        }
        sessionId = readInt32(input);
    }

    /**
     * Creates the store if needed and keeps a single record: the first save adds it and later
     * saves overwrite the first enumerated record. Any failure returns false.
     */
    public final boolean saveSession() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            writeSession(output);

            RecordStore store = RecordStore.openRecordStore("N", true);
            if (store.getNumRecords() == 0) {
                byte[] data = buffer.toByteArray();
                store.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                int recordId = records.nextRecordId();
                byte[] data = buffer.toByteArray();
                store.setRecord(recordId, data, 0, data.length);
            }

            store.closeRecordStore();
            buffer.close();
            buffer = null;
            output.close();
            output = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches readSession field for field. The email and expiry are not stored.
     */
    private void writeSession(DataOutputStream output) throws IOException {
        output.writeInt(1);
        output.writeBoolean(loggedIn);
        if (loggedIn) {
            output.writeUTF(username);
            output.writeUTF(password);
            output.writeUTF(sessionKey);
            output.writeBoolean(guest);
        }
        output.writeInt(sessionId);
    }

    public final void run() {
        // Guards against a second thread running the same worker loop.
        if (runCount++ > 0) {
            System.out.println("Tried to run the same client twice...");
            return;
        }

        while (true) {
            ResultListener current = null;
            try {
                synchronized (lock) {
                    // Looping on the flag keeps the worker waiting through wakeups that arrive
                    // before a command is queued.
                    while (!commandPending) {
                        lock.wait();
                    }
                    current = listener;
                }
            } catch (InterruptedException ignored) {
            }

            try {
                sendRequest(pendingCommand);
                readResponse(pendingCommand);
            } catch (IOException e) {
                // Result code 6 covers any I/O failure, including command 3 sent while not logged
                // in.
                resultCode = 6;
                // A failed request still releases its connection.
                try {
                    if (requestOut != null) requestOut.close();
                    if (connection != null) connection.close();
                } catch (IOException ignored) {
                }
                requestOut = null;
                connection = null;
            } catch (SecurityException e) {
                // The platform refused the connection.
                resultCode = 9;
            }

            // The flag is cleared before the callback, so the listener may queue its next command
            // from inside onResult.
            commandPending = false;
            current.onResult(pendingCommand, resultCode, resultData);
        }
    }

    private void sendRequest(byte command) throws IOException {
        openConnection(command);
        writePayload(command);
        closeOutput(command);
    }

    // Opens the POST connection and writes the protocol header
    private void openConnection(byte command) throws IOException {
        // Every request opens a new connection; readResponse or the IOException handler closes it.
        connection = (HttpConnection)Connector.open(
            "http://gameserver.example/gameserver/gateway",
            Connector.READ_WRITE,
            true
        );
        connection.setRequestMethod("POST");
        requestOut = connection.openDataOutputStream();
        requestOut.writeUTF("2.1");
        requestOut.write(1);
        requestOut.write(command);
        requestOut.write(requestSeq++);

        // Only commands 3 and 5 carry the session key and sessionId in the header.
        switch (command) {
            case 3:
            case 5:
                requestOut.writeUTF(sessionKey);
                requestOut.writeInt(sessionId);
                break;
        }
    }

    /**
     * Commands 1 and 2 send the same four ints and then credentials; command 1 sends a guest byte
     * and leaves out the credentials for guests. Command 3 sends a length-prefixed payload, and
     * command 5 sends only the email.
     */
    private void writePayload(byte command) throws IOException {
        switch (command) {
            case 1:
                requestOut.writeInt(871);
                requestOut.writeInt(936);
                requestOut.writeInt(sessionId);
                requestOut.writeInt(1754565504);
                requestOut.writeByte(guest ? 1 : 0);
                if (!guest) {
                    requestOut.writeUTF(username);
                    requestOut.writeUTF(password);
                    requestOut.writeUTF(email == null ? "" : email);
                }
                break;
            case 2:
                requestOut.writeInt(871);
                requestOut.writeInt(936);
                requestOut.writeInt(sessionId);
                requestOut.writeInt(1754565504);
                requestOut.writeUTF(username);
                requestOut.writeUTF(password);
                break;
            case 3:
                if (!loggedIn) {
                    throw new IOException("Must be logged in to send data");
                }
                requestOut.writeInt(1754565504);
                requestOut.writeInt(payload.length);
                if (payload.length > 0) {
                    requestOut.write(payload, 0, payload.length);
                }
                break;
            case 5:
                String name = email == null ? "" : email;
                requestOut.writeUTF(name);
                break;
        }
    }

    private void closeOutput(byte command) throws IOException {
        requestOut.flush();
        requestOut.close();
        requestOut = null;
    }

    /**
     * The result starts at 6 and becomes 100 only on HTTP 200; a refused response code leaves 9
     * unless the response is 200.
     */
    private void readResponse(byte command) throws IOException {
        int responseCode = -1;
        resultCode = 6;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            resultCode = 6;
        } catch (SecurityException e) {
            resultCode = 9;
        }

        if (responseCode == 200) {
            resultCode = 100;
            DataInputStream input = connection.openDataInputStream();
            expiry = readInt32(input);
            // A positive value is a duration from now, turned into an absolute time.
            if (expiry > 0L) {
                expiry += System.currentTimeMillis();
            }

            // The block byte selects what follows. Blocks 1 and 2 bring a new session key, block 3
            // brings length-prefixed data for the listener, and block 4 brings an error code that
            // replaces 100 and ends the session. Any other value leaves the result at 100.
            int block = input.read();
            switch (block) {
                case 1:
                case 2: {
                    sessionKey = input.readUTF();
                    loggedIn = true;
                    saveSession();
                    break;
                }
                case 3: {
                    byte[] buffer = new byte[input.readInt()];
                    input.readFully(buffer);
                    resultData = buffer;
                    buffer = null;
                    break;
                }
                case 4: {
                    resultCode = readInt32(input);
                    input.readByte();
                    clearSession();
                    break;
                }
            }

            input.close();
            input = null;
        } else if (resultCode != 9) {
            // A refused permission keeps its own code.
            resultCode = 6;
        }

        try {
            connection.close();
            connection = null;
        } catch (IOException ignored) {
        }
    }

    // Big-endian 32-bit read; end of stream reads as 0xff bytes
    private int readInt32(InputStream input) throws IOException {
        int value = (input.read() & 0xff) << 24;
        value |= (input.read() & 0xff) << 16;
        value |= (input.read() & 0xff) << 8;
        return value | input.read() & 0xff;
    }

    /**
     * Only the flag and sessionId are written back, because writeSession skips the credentials
     * when logged out. The guest flag is not reset.
     */
    public final void clearSession() {
        username = null;
        password = null;
        email = null;
        loggedIn = false;
        sessionKey = null;
        saveSession();
    }
}
