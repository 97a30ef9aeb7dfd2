/*
 * Plays three RFID readers for one application. Two threads answer binary packets on
 * pseudo-terminals mapped to serial8 and serial9, and a third accepts TCP connections on a free
 * local port. Each test puts the answer its reader should give into the static volatile fields,
 * sends a perceptRequest at the portal end and checks the Percepts and the Response that come back
 * with its seq. The player threads run until stop() clears running, and they drop any packet they
 * cannot frame or check, so a bad command from the application shows up as a timeout rather than
 * an exception.
 */
package com.brivonia.avidirector.iodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivonia.avidirector.AppHarness;
import com.brivonia.avidirector.PtyPair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RFID readers: Sirit OEM200 (binary packets with CRC-16) and OEM400 (packets with XOR
 * checksum), each on its own pseudo-terminal, and the Symbol XR400 over TCP, loaded from the
 * configuration and asked for tags with M2M-XML at the portal end. The test plays the readers.
 */
public class TestRFIDReaders
{
	static PtyPair oem200, oem400;
	static ServerSocket xr400;
	static AppHarness harness;
	/**
	 * Read by all three player loops, which stop at their next check once stop() clears it;
	 * volatile so that they see the change made on the test thread.
	 */
	static volatile boolean running = true;

	/// The packets the OEM200 answers to a command; none if null
	static volatile byte[][] oem200Reply;
	/// The last command packet the OEM200 got (with a good CRC)
	static volatile byte[] oem200Command;

	/// The OEM400 tag in the field (UID bytes as sent, least significant first) and its data; no tag if null; no answer at all if silent
	static volatile byte[] oem400Tag;
	/**
	 * Data is handed out in 4-byte blocks by block number, and a block past its end is answered as
	 * zeros.
	 */
	static volatile byte[] oem400Data;
	/**
	 * When true, well-formed packets are read but nothing is sent back, which makes the reader
	 * time out.
	 */
	static volatile boolean oem400Silent;

	/// The XR400's answer lines per antenna, and the commands it got
	static Hashtable<String, String> xr400Answers = new Hashtable<String, String>();
	/**
	 * Hashtable and Vector are synchronized, so the xr400 player thread can add and read while the
	 * tests put and read.
	 */
	static Vector<String> xr400Commands = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		oem200 = new PtyPair("TestRFIDReaders-oem200");
		// The javax.comm properties must be set before AppHarness starts the application, which
		// opens serial8 and serial9 from its configuration.
		System.setProperty("javax.comm.serial8", oem200.codeEnd);
		oem400 = new PtyPair("TestRFIDReaders-oem400");
		System.setProperty("javax.comm.serial9", oem400.codeEnd);
		// Port 0 picks a free port, which is written into SOCKET_PORT below; the socket is already
		// bound, so a connection is queued in the backlog of 5 even before accept runs.
		xr400 = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		startDaemon(new Thread("OEM200") { public void run() { playOem200(); } });
		startDaemon(new Thread("OEM400") { public void run() { playOem400(); } });
		startDaemon(new Thread("XR400") { public void run() { playXr400(); } });

		harness = new AppHarness("TestRFIDReaders",
				"SIRIT_OEM200_RFID_READER=com.brivonia.avidirector.iodevice.Sirit_OEM200_RFIDReader\n"
				+ "SIRIT_OEM200_RFID_READER.SERIAL_PORT=serial8\n"
				+ "SIRIT_OEM200_RFID_READER.READ_REPEAT=1\n"
				+ "SIRIT_OEM400_RFID_READER=com.brivonia.avidirector.iodevice.Sirit_OEM400_RFIDReader\n"
				+ "SIRIT_OEM400_RFID_READER.SERIAL_PORT=serial9\n"
				+ "SYMBOL_XR400_RFID_READER=com.brivonia.avidirector.iodevice.Symbol_XR400_RFIDReader\n"
				+ "SYMBOL_XR400_RFID_READER.IP_ADDRESS=127.0.0.1\n"
				+ "SYMBOL_XR400_RFID_READER.SOCKET_PORT=" + xr400.getLocalPort() + "\n"
				+ "SYMBOL_XR400_RFID_READER.SOCKET_TIMEOUT=5000\n");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Players are stopped first, then the application, the pty pairs and the server socket;
		// closing xr400 makes a blocked accept throw, and the loop then sees running false.
		running = false;
		harness.close();
		oem200.close();
		oem400.close();
		xr400.close();
	}

	static void startDaemon(Thread thread)
	{
		thread.setDaemon(true);
		thread.start();
	}

	static String send(int seq, String address) throws Exception
	{
		harness.send("<msg><Command name=\"perceptRequest\" address=\"" + address + "\" seq=\"" + seq + "\"/></msg>");
		// The first portal line with this seq is the answer; the seq numbers of this class are all
		// distinct.
		return PortalLines.await(harness, "seq=\"" + seq + "\"");
	}

	//-------- Sirit OEM200: SOF(1) length(bytes after SOF) body CRC-16 (0x1021, from 0xFFFF, over length and body)

	static int crc16(byte[] b, int off, int len)
	{
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++)
		{
			// Each byte is XORed into the high byte of the CRC, which starts at 0xFFFF; each of
			// the eight shifts then XORs in 0x1021 when the top bit falls out, and the mask keeps
			// 16 bits.
			crc ^= (b[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	static byte[] oem200Packet(int... body)
	{
		// For n body bytes the packet is n+4 long: SOF 1, the length byte, the body and two CRC
		// bytes, e.g. a 3-byte body gives 7 bytes with a length byte of 6, counting itself and the
		// CRC but not SOF.
		byte[] packet = new byte[body.length + 4];
		packet[0] = 1;
		packet[1] = (byte) (packet.length - 1);
		for (int i = 0; i < body.length; i++)
			packet[2 + i] = (byte) body[i];
		// The CRC covers the length byte and the body, packet.length-3 bytes from offset 1 (4
		// bytes for a 3-byte body), and is stored high byte first.
		int crc = crc16(packet, 1, packet.length - 3);
		packet[packet.length - 2] = (byte) (crc >> 8);
		packet[packet.length - 1] = (byte) crc;
		return packet;
	}

	static void playOem200()
	{
		try
		{
			while (running)
			{
				// Any byte other than a SOF of 1 is dropped on its own, so the loop finds its
				// place again at the next 1 after garbage.
				if (oem200.read(200) != 1) continue;
				int length = oem200.read(1000);	// counts itself
				// length-1 bytes finish the packet after SOF and length; a length under 3 cannot
				// hold the 2-byte CRC and is dropped, and this includes the -1 of a timed-out
				// read, while a packet whose bytes do not all arrive within a second gives null.
				byte[] rest = (length < 3) ? null : oem200.read(length - 1, 1000);
				if (rest == null) continue;
				byte[] packet = new byte[length + 1];
				packet[0] = 1;
				packet[1] = (byte) length;
				System.arraycopy(rest, 0, packet, 2, length - 1);
				// The packet is rebuilt with SOF and length so that crc16 uses the same offsets as
				// oem200Packet; the stored CRC sits at indexes length-1 and length, high byte
				// first.
				if (crc16(packet, 1, packet.length - 3) != ((packet[length - 1] & 0xFF) << 8 | (packet[length] & 0xFF))) continue;
				// Only a packet with a good CRC is recorded and answered, so oem200Command shows
				// the last command the application framed correctly.
				oem200Command = packet;
				// Reading oem200Reply once into a local means a test that sets it to null between
				// the check and the loop cannot break the loop.
				byte[][] reply = oem200Reply;
				if (reply != null)
					for (byte[] p : reply)
						oem200.write(p);
			}
		}
		catch (Exception e) { }
	}

	@Test
	public void oem200AnswersTagsRead() throws Exception
	{
		oem200Reply = new byte[][] {
				// in progress, 3 tags: 12 bytes (top bits 00), a phantom (FF...), 8 bytes (top bits 10)
				oem200Packet(0x01, 3,
						0x30, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB,
						0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
						0x80, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07),
				// complete, 2 real tags
				oem200Packet(0x00, 0x00, 0x02) };
		String answer = send(1, "SIRIT_OEM200_RFID_READER");
		assertNotNull(answer);
		assertTrue(answer, answer.contains("<Percept address=\"SIRIT_OEM200_RFID_READER\" value=\"30112233445566778899AABB\" perceptType=\"string\""));
		assertTrue(answer, answer.contains("value=\"8001020304050607\""));
		assertFalse(answer, answer.contains("value=\"FF"));
		assertTrue(answer, answer.contains("<Response seq=\"1\" resultCode=\"0\"/>"));
		// Indexes 2 and 3 are the first two body bytes, after SOF and length, of the last command
		// the player accepted.
		assertEquals("class 0 read command", "0201", String.format("%02X%02X", oem200Command[2], oem200Command[3]));
	}

	@Test
	public void oem200BadPacketsAnswerError() throws Exception
	{
		// a tag packet with a bad CRC is dropped
		byte[] bad = oem200Packet(0x01, 1, 0x30, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBC);
		// Flipping bits in the low CRC byte after it was computed leaves a well-framed packet that
		// fails the CRC check, so only the completion packet is usable.
		bad[bad.length - 1] ^= 0x55;
		oem200Reply = new byte[][] { bad, oem200Packet(0x00, 0x00, 0x01) };
		String answer = send(2, "SIRIT_OEM200_RFID_READER");
		assertTrue(answer, answer.contains("<Response seq=\"2\" resultCode=\"4\" message=\"Error reading RFID Tag-No Tag Present\"/>"));
		assertFalse(answer, answer.contains("<Percept"));

		// a reader that does not answer
		oem200Reply = null;
		// With no reply the player still records the command but writes nothing, and the
		// application answers Timeout.
		answer = send(3, "SIRIT_OEM200_RFID_READER");
		assertTrue(answer, answer.contains("<Response seq=\"3\" resultCode=\"4\" message=\"Timeout\"/>"));
	}

	//-------- Sirit OEM400: STX(1) length(2 bytes, little endian, whole packet) body XOR-checksum ~checksum

	static byte[] oem400Packet(byte[] body)
	{
		// For n body bytes the packet is n+5 long: STX 1, a two-byte little-endian length of the
		// whole packet, the body, the XOR checksum and that checksum inverted.
		byte[] packet = new byte[body.length + 5];
		packet[0] = 1;
		// E.g. a 5-byte reply makes a 10-byte packet with length bytes 0x0A and 0x00.
		packet[1] = (byte) packet.length;
		packet[2] = (byte) (packet.length >> 8);
		System.arraycopy(body, 0, packet, 3, body.length);
		byte checksum = 0;
		// The checksum covers every byte before it, STX and the length bytes included.
		for (int i = 0; i < packet.length - 2; i++)
			checksum ^= packet[i];
		packet[packet.length - 2] = checksum;
		packet[packet.length - 1] = (byte) ~checksum;
		return packet;
	}

	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static void playOem400()
	{
		try
		{
			while (running)
			{
				// As with oem200, bytes are skipped until a 1 arrives.
				if (oem400.read(200) != 1) continue;
				byte[] length = oem400.read(2, 1000);
				// A missing length gives a total of 0, dropped like any total under 6, since 6 is
				// the smallest packet: a 1-byte body with its framing.
				int total = (length == null) ? 0 : (length[0] & 0xFF) | (length[1] & 0xFF) << 8;
				byte[] rest = (total < 6) ? null : oem400.read(total - 3, 1000);
				if (rest == null || oem400Silent) continue;
				// What was read after STX and length ends with the two checksum bytes, and total-5
				// leaves just the body.
				byte[] body = new byte[total - 5];
				System.arraycopy(rest, 0, body, 0, body.length);
				byte[] reply = null;
				// Commands are told apart by body length and one byte at a fixed index, as the
				// inline comments name them; any other packet gets no reply.
				if (body.length == 4 && body[3] == (byte) 0xF0)	// initialize
					reply = bytes(0x00, 0x00, 0x00, 0xF0, 0x00);
				else if (body.length == 7 && body[6] == 0x2B)	// tag ID
					reply = (oem400Tag == null) ? bytes(0x00, 0x00, 0x00, 0x60, 0x01) : concat(bytes(0x00, 0x00, 0x00, 0x60, 0x00, 0x00), oem400Tag);
				else if (body.length == 8 && body[6] == 0x20)	// one data block
				{
					byte[] block = new byte[4];
					// Block n covers data bytes 4n to 4n+3, and a short last block is padded with
					// zeros, e.g. "HELLO" gives HELL and then O with three zero bytes.
					if (oem400Data != null && 4 * body[7] < oem400Data.length)
						System.arraycopy(oem400Data, 4 * body[7], block, 0, Math.min(4, oem400Data.length - 4 * body[7]));
					reply = concat(bytes(0x00, 0x00, 0x00, 0x60, 0x00), block);
				}
				if (reply != null)
					oem400.write(oem400Packet(reply));
			}
		}
		catch (Exception e) { }
	}

	@Test
	public void oem400AnswersTagAndData() throws Exception
	{
		oem400Silent = false;
		// The UID goes out least significant byte first, so the expected E004010012345678 is these
		// bytes in reverse, followed by the data text.
		oem400Tag = bytes(0x78, 0x56, 0x34, 0x12, 0x00, 0x01, 0x04, 0xE0);
		oem400Data = "HELLO".getBytes("ISO-8859-1");
		String answer = send(10, "SIRIT_OEM400_RFID_READER");
		assertTrue(answer, answer.contains("<Percept address=\"SIRIT_OEM400_RFID_READER\" value=\"E004010012345678HELLO\" perceptType=\"string\""));
		// The Response is looked for on any later line rather than in the line of the Percept.
		assertNotNull(PortalLines.await(harness, "<Response seq=\"10\" resultCode=\"0\"/>"));
	}

	@Test
	public void oem400WithoutTagOrAnswerAnswersError() throws Exception
	{
		oem400Silent = false;
		oem400Tag = null;
		// With no tag, the tag ID request gets the short reply with no UID, which the application
		// reports as No Tag Present.
		String answer = send(11, "SIRIT_OEM400_RFID_READER");
		assertTrue(answer, answer.contains("<Response seq=\"11\" resultCode=\"4\" message=\"Error reading RFID Tag-No Tag Present\"/>"));

		// Silent stops even the reply to initialize, and finally clears it so the reader answers
		// the other tests even if the assertion fails.
		oem400Silent = true;
		try
		{
			answer = send(12, "SIRIT_OEM400_RFID_READER");
			assertTrue(answer, answer.contains("<Response seq=\"12\" resultCode=\"4\" message=\"Timeout\"/>"));
		}
		finally
		{
			oem400Silent = false;
		}
	}

	//-------- Symbol XR400: text lines over TCP, each answer ends with an empty line

	static void playXr400()
	{
		while (running)
		{
			// One connection is served at a time; when the application closes it, readLine returns
			// null and the loop accepts the next one.
			try (Socket socket = xr400.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				OutputStream out = socket.getOutputStream();
				for (String line; (line = in.readLine()) != null;)
				{
					xr400Commands.add(line);
					// READ n looks up the answer for antenna n, and any other command, or an
					// antenna with no answer, gets just an empty line; "\r\n" is added to every
					// answer, so a stored answer ending in "\r\n" is closed by an empty line.
					String answer = line.startsWith("READ ") ? xr400Answers.get(line.substring(5)) : "";
					out.write(((answer == null ? "" : answer) + "\r\n").getBytes("ISO-8859-1"));
					out.flush();
				}
			}
			catch (Exception e) { }
		}
	}

	@Test
	public void xr400AnswersTagsOfAntenna() throws Exception
	{
		// A bare address asks antenna 1, as the last command, READ 1, confirms.
		xr400Answers.put("1", "E20034120000000000001234\r\nE20034120000000000005678\r\n");
		String answer = send(20, "SYMBOL_XR400_RFID_READER");
		assertTrue(answer, answer.contains("<Percept address=\"SYMBOL_XR400_RFID_READER\" value=\"E20034120000000000001234\" perceptType=\"string\""));
		assertTrue(answer, answer.contains("value=\"E20034120000000000005678\""));
		assertTrue(answer, answer.contains("<Response seq=\"20\" resultCode=\"0\"/>"));
		assertEquals("READ 1", xr400Commands.lastElement());
	}

	@Test
	public void xr400ErrorsAndEmptyAntennaAnswerError() throws Exception
	{
		xr400Answers.put("1", "E20034120000000000001234\r\n");
		xr400Answers.put("2", "ERROR antenna 2 not connected\r\n");
		// The empty answer of antenna 3 is only the closing empty line, which means no tags.
		xr400Answers.put("3", "");
		String answer = send(21, "SYMBOL_XR400_RFID_READER.2");
		// The ERROR line becomes the message of the Response, together with the command that
		// caused it.
		assertTrue(answer, answer.contains("<Response seq=\"21\" resultCode=\"4\" message=\"Reader answered ERROR antenna 2 not connected to READ 2\"/>"));
		answer = send(22, "SYMBOL_XR400_RFID_READER.3");
		assertTrue(answer, answer.contains("<Response seq=\"22\" resultCode=\"4\" message=\"Error reading RFID Tag-No Tag Present\"/>"));

		// the reader is still in step after its error
		answer = send(23, "SYMBOL_XR400_RFID_READER.1");
		// After the error the next request still gets its own answer, so the error left no unread
		// line behind it.
		assertTrue(answer, answer.contains("value=\"E20034120000000000001234\"") && answer.contains("<Response seq=\"23\" resultCode=\"0\"/>"));
	}
}
