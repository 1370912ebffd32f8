/*
 * Sends one binary POST to serverUrl and interprets the reply. send builds the payload only while
 * state is 0. It sets state to 10 so that later sends are ignored, then runs itself on a new
 * thread. run calls transfer up to twice and passes the result to handleResponse. A negative first
 * byte is an error code, and 11 carries the player name, a session token and message records.
 * Every outcome sets state back to 0 and ends in either MenuScreen.openMenu or a scene queued on
 * the game view.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements Runnable {

	public static int gameId;
	public static int channelId;
	public static String serverUrl;
	public static int clientFlags = 0;
	private static ServerRequest instance;
	private byte[] pendingRequest;
	private byte[] responseBody;
	/**
	 * 0 means idle and accepting a send; 10 means a request is in flight.
	 */
	private byte state = 0;
	private boolean quietMode;
	/**
	 * After a successful reply the elements come in groups of four per message: Integer, Byte,
	 * String, then an int as a decimal String. After error -6 the list holds a single String.
	 */
	public Vector messages;

	public static ServerRequest getInstance() {
        if (instance == null) {
            instance = new ServerRequest();
            return instance;
        }
        return instance;
    }

    /**
     * quiet is written into the payload. On success its inverse is passed to MenuScreen.openMenu.
     */
    public final void send(boolean quiet)
    {
        byte[] payload = null;
        if (state == 0)
        {
            quietMode = quiet;
            state = 10;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            try
            {
                // The fields are written in a fixed order and encoding (byte, int, modified
                // UTF-8), which the server must read back in the same order.
                dataOut.writeByte(1);
                dataOut.writeInt(7);
                dataOut.writeByte(1);
                dataOut.writeByte(10);
                dataOut.writeUTF(Assets.getDeviceId());
                dataOut.writeUTF(MenuScreen.getNameText());
                dataOut.writeUTF(MenuScreen.getValueText());
                dataOut.writeInt(channelId);
                dataOut.writeInt(gameId);
                dataOut.writeInt(14);
                dataOut.writeBoolean(quiet);
                dataOut.writeInt(clientFlags);
                dataOut.writeByte(3);
                dataOut.writeByte(3);
                // The bytes are taken before the streams close. If any write throws, payload stays
                // null.
                payload = byteOut.toByteArray();
                dataOut.close();
                byteOut.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            pendingRequest = payload;
            new Thread(this).start();
        }
    }

    public final void run() {
		int status = 0;
		// up to two attempts; -1 marks an I/O failure, -2 any other failure
		for (int i = 0; i < 2; i++) {
			try {
				// Any returned status ends the loop, including a non-2xx code. Only a thrown
				// exception leads to a second attempt.
				status = transfer();
				break;
			} catch (IOException ioe) {
				status = -1;
			} catch (Exception e) {
				status = -2;
			}
		}
		handleResponse(status);
	}


	/**
	 * Returns the HTTP response code, or -3 when the code is 2xx but the body is empty. The body
	 * is read one byte at a time until -1 and stored in responseBody for handleResponse.
	 */
	private int transfer() throws IOException {
        HttpConnection connection = null;
        InputStream dataInput = null;
        ByteArrayOutputStream buffer = null;
        OutputStream dataOutput = null;
        int status;
        byte[] request = pendingRequest;
        // The request bytes are taken and the field is cleared before the connection opens.
        pendingRequest = null;
        synchronized (this) {
            try {
                dataOutput = (connection = openConnection(request.length)).openOutputStream();
                dataOutput.write(request);
                dataOutput.close();
                if (isSuccessCode(status = connection.getResponseCode())) {
                    dataInput = connection.openDataInputStream();
                    buffer = new ByteArrayOutputStream();

                    int bytes;
                    while ((bytes = dataInput.read()) != -1) {
                        buffer.write((byte)bytes);
                    }
                    responseBody = buffer.toByteArray();
                    // For example, a 200 response with zero bytes yields -3, which handleResponse
                    // treats as a failure.
                    status = responseBody.length == 0 ? -3 : status;
                }
            } finally {
                if (dataInput != null) {
                    dataInput.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return status;
	}

	/**
	 * Tries Connector.open up to three times in READ_WRITE mode, sleeping 3 s after a failed
	 * attempt. It throws IOException when no connection object was obtained.
	 */
	private static HttpConnection openConnection(int length) throws IOException {
		HttpConnection httpConnection = null;
		for (int i = 0; i < 3; i++) {
			try {
				(httpConnection = (HttpConnection)Connector.open(serverUrl, 3)).setRequestMethod("POST");
				httpConnection.setRequestProperty("Content-Length", String.valueOf(length));
				if (httpConnection != null) {
					break;
                }
				try {
					Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            } catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e2) {
				}
			}
        }
		if (httpConnection == null) {
			throw new IOException("Erro ao tentar estabelecer conexao");
        }
		return httpConnection;
	}


	public static void setClientFlags(int flags) {
		clientFlags = flags;
	}

	private static boolean isSuccessCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    private void handleResponse(int status) {
        // Only a stored body together with a 2xx status is parsed. Every other case falls through
        // to report -1.
        if (responseBody != null && status != -1 && status != -2 && status != -3 && isSuccessCode(status)) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
            DataInputStream dataInput = new DataInputStream(inputStream);
            try {
                byte authResponse;
                // A negative first byte marks an error reply, and the byte after it is the error
                // code passed to reportStatus.
                if ((authResponse = dataInput.readByte()) < 0) {
                    byte errorState = dataInput.readByte();
                    state = 0;
                    if (errorState == -6) {
                        messages = new Vector(1);
                        messages.addElement(dataInput.readUTF());
                        messages.trimToSize();
                    }
                    reportStatus(errorState);
                    return;
                }
                if (authResponse == 11) {
                    Assets.setPlayerName(dataInput.readUTF());
                    Assets.setSessionToken(dataInput.readUTF());
                    // The count is read as a signed byte. For example, 2 records fill 8 elements.
                    int totalMessages = dataInput.readByte();
                    messages = new Vector(totalMessages * 4);
                    for (int i = 0; i < totalMessages; i++) {
                        messages.addElement(new Integer(dataInput.readInt()));
                        messages.addElement(new Byte(dataInput.readByte()));
                        messages.addElement(dataInput.readUTF());
                        messages.addElement(String.valueOf(dataInput.readInt()));
                    }
                    messages.trimToSize();
                    state = 0;
                    MenuScreen.openMenu(!quietMode);
                    return;
                }
                // Any first byte other than 11 or a negative value is reported as -1.
                reportStatus((byte) -1);
                return;
            } catch (Exception ignored) {
            }
        }
        state = 0;
        reportStatus((byte) -1);
    }

	/**
	 * Used by error paths so that state returns to 0 before the game view gets the code through
	 * queueScene.
	 */
	private void reportStatus(byte status) {
		state = 0;
		MIDletController.getInstance().screen.queueScene(0, 14, status, true, false);
	}
}
