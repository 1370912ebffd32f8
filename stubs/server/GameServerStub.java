/*
 * Stand-in for the game's server, for this machine only: it listens on loopback and answers the
 * POST that ServerRequest.send writes in the layout ServerRequest.handleResponse reads. It keeps
 * its players in memory: a registration records a name with its number, a check accepts only a
 * known name with its number, and both keep the player's best score and answer with the ranking.
 *
 * Start: java stubs/server/GameServerStub.java [port]   (port 8090 unless given)
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GameServerStub
{
	static final class Player
	{
		final String name;
		final String number;
		final String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		int score;

		Player(String name, String number)
		{
			this.name = name;
			this.number = number;
		}
	}

	private final Map<String, Player> players = new LinkedHashMap<>();
	private final HttpServer server;

	public GameServerStub(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[512];
			for (int n; (n = exchange.getRequestBody().read(chunk)) > 0; )
				body.write(chunk, 0, n);
			byte[] reply = answer(body.toByteArray());
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Reads the request field by field, in the order ServerRequest.send writes it.
	 */
	public synchronized byte[] answer(byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		in.readByte();
		in.readInt();
		in.readByte();
		in.readByte();
		in.readUTF(); // device id
		String name = in.readUTF();
		String number = in.readUTF();
		in.readInt(); // channel id
		in.readInt(); // game id
		in.readInt();
		boolean check = in.readBoolean();
		int score = in.readInt();

		if (name.isEmpty() || number.isEmpty())
			return error("Name and number are needed.");

		Player player = players.get(name);

		if (!check)
		{
			if (player != null)
				return error("The name " + name + " is already taken.");

			player = new Player(name, number);
			players.put(name, player);
		}
		else if (player == null || !player.number.equals(number))
			return error("Unknown name or wrong number.");

		player.score = Math.max(player.score, score);
		return ranking(player);
	}

	private static byte[] error(String message) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(-1);
		out.writeByte(-6);
		out.writeUTF(message);
		return bytes.toByteArray();
	}

	/**
	 * Code 11, the player's name and token, then the top three rows and, when lower, the
	 * player's own: rank, flag (1 marks the player), name, score.
	 */
	private byte[] ranking(Player player) throws IOException
	{
		List<Player> order = new ArrayList<>(players.values());
		order.sort((a, b) -> b.score != a.score ? b.score - a.score : a.name.compareTo(b.name));
		List<Integer> rows = new ArrayList<>();

		for (int i = 0; i < order.size(); i++)
			if (i < 3 || order.get(i) == player)
				rows.add(i);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(11);
		out.writeUTF(player.name);
		out.writeUTF(player.token);
		out.writeByte(rows.size());

		for (int i : rows)
		{
			Player row = order.get(i);
			out.writeInt(i + 1);
			out.writeByte(row == player ? 1 : 0);
			out.writeUTF(row.name);
			out.writeInt(row.score);
		}

		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		GameServerStub stub = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Game server stand-in on http://127.0.0.1:" + stub.port() + "/");
	}
}
