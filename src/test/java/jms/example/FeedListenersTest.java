/*
 * Runs the Reception and SimpleMessageListener programs on daemon threads against a non-persistent
 * ActiveMQ broker inside this JVM, sends feed XML messages to their queues through one shared
 * session, then polls the file system until the expected file holds the expected text.
 * startPrograms must run before any test: it refuses to run over an existing Reception day
 * directory, clears and recreates the sample folders, opens the connection and sets the JNDI
 * provider URL before either program starts. Tests that send bad messages end with a good one and
 * wait for it, then check the dead letter queue.
 */
package jms.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts both programs through their main methods against an in-JVM broker, each on its own
 * queue, and checks the files that the messages sent to them are filed as.
 */
public class FeedListenersTest {

	/**
	 * The vm scheme starts an embedded broker on first connect; the programs reach the same broker
	 * through this URL, and with persistence off nothing survives the JVM.
	 */
	private static final String BROKER_URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";
	private static final File RECEPTION_BASE = new File("/usr/local/workarea/jsmith/racing/src/automatic/feedclient/Files/");
	// Relative, so below Surefire's working directory, target, and emptied before the tests
	private static final File SAMPLE_BASE = new File("C:/Documents and Settings/jsmith/My Documents/FeedClient/SampleFiles/");
	// All the timestamps below lie in the first seconds of 1970, so in one day
	private static final String DAY = new SimpleDateFormat("ddMMyyyy").format(new Date(1000));
	/**
	 * A non-ASCII character, so a bytes message filed with this name shows the UTF-8 bytes were
	 * decoded as UTF-8 and not byte by byte.
	 */
	private static final String CAFE = "Caf\u00e9";

	/**
	 * Opened once in startPrograms and shared by every test and helper; closed in cleanUp.
	 */
	private static Connection connection;
	private static Session session;
	// The first directory that the Reception test creates, removed with all below it
	private static File receptionCreated;

	@BeforeClass
	public static void startPrograms() throws Exception {
		File receptionDay = new File(RECEPTION_BASE, DAY);
		// cleanUp deletes recursively, so a day directory that already exists must not become part
		// of what it removes.
		assertFalse("would mix with files already there: " + receptionDay, receptionDay.exists());
		// Climbs to the first missing ancestor. If only the base's parent exists, this stops at
		// the base itself, so cleanUp removes the base and everything the test put under it.
		receptionCreated = receptionDay;
		while (!receptionCreated.getParentFile().exists())
			receptionCreated = receptionCreated.getParentFile();
		// Removes the top directory of SAMPLE_BASE with all below it, so files from an earlier run
		// can't satisfy assertFiled or spoil the absence checks.
		delete(new File("C:"));
		new File(SAMPLE_BASE, "Updates").mkdirs();
		new File(SAMPLE_BASE, "Masters").mkdirs();

		connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Without start, the dead letter consumer in assertNoneRejected would never receive.
		connection.start();
		// Set before the programs start, so their JNDI lookups reach this broker.
		System.setProperty("java.naming.provider.url", BROKER_URL);
		// Each main runs on its own daemon thread, so setup returns and the JVM can exit without
		// stopping them.
		start(() -> Reception.main(new String[] { "QueueConnectionFactory", "dynamicQueues/RECEPTION" }));
		start(() -> SimpleMessageListener.main(new String[] { "QueueConnectionFactory", "dynamicQueues/SAMPLE" }));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		connection.close();
		// The sample folders are left in place; the next run's startPrograms clears them.
		delete(receptionCreated);
	}

	@Test
	public void receptionFilesTextAndBytesMessagesWithALinkUnderAllFiles() throws Exception {
		String update = "<feed type=\"update\" timestamp=\"1000\" id=\"X17\" name=\"race\" country=\"AU\" sportcode=\"R\" category=\"C\" mnem=\"M\"/>";
		String master = "<feed type=\"master\" timestamp=\"2000\" id=\"M1\" name=\"" + CAFE + "\" category=\"C\" mnem=\"M\"/>";
		send("RECEPTION", session.createTextMessage(update));
		send("RECEPTION", utf8BytesMessage(master));

		File day = new File(RECEPTION_BASE, DAY);
		// The expected path is built from country AU, sportcode R, category C, mnem M and
		// timestamp 1000; a race name gets its own directory, while a meeting, in the next test,
		// does not.
		File updateFile = new File(day, "Updates/AU/R/RACE7/C_M_1000.xml");
		assertFiled(updateFile, update);
		assertFiled(new File(day, "Masters/M1/C_M_2000.xml"), master);
		// Checked only after assertFiled, so the link's target already exists when isSameFile
		// resolves it.
		Path link = new File(day, "AllFiles/Sample_1000.xml").toPath();
		assertTrue(Files.isSymbolicLink(link));
		assertTrue(Files.isSameFile(updateFile.toPath(), link));
	}

	@Test
	public void receptionFilesAMeetingWithoutARaceDirectory() throws Exception {
		String meeting = "<feed type=\"update\" timestamp=\"3000\" id=\"X18\" name=\"meeting\" country=\"AU\" sportcode=\"R\" category=\"C\" mnem=\"M\"/>";
		send("RECEPTION", session.createTextMessage(meeting));

		assertFiled(new File(RECEPTION_BASE, DAY + "/Updates/AU/R/C_M_3000.xml"), meeting);
		assertFalse(new File(RECEPTION_BASE, DAY + "/Updates/AU/R/RACE8").exists());
	}

	@Test
	public void receptionFilesNeitherAnEscapingIdNorAnObjectMessageNorOneWithoutTimestamp() throws Exception {
		// A session's messages to one queue arrive in order, so once the last one is filed, the
		// three before it have been handled.
		send("RECEPTION", session.createTextMessage("<feed type=\"master\" timestamp=\"4000\" id=\"../../../x\" category=\"C\" mnem=\"M\"/>"));
		send("RECEPTION", session.createTextMessage("<feed type=\"master\" id=\"T1\" category=\"C\" mnem=\"M\"/>"));
		send("RECEPTION", session.createObjectMessage("<feed type=\"master\" timestamp=\"5000\" id=\"O1\" category=\"C\" mnem=\"M\"/>"));
		String last = "<feed type=\"master\" timestamp=\"6000\" id=\"S1\" category=\"C\" mnem=\"M\"/>";
		send("RECEPTION", session.createTextMessage(last));

		assertFiled(new File(RECEPTION_BASE, DAY + "/Masters/S1/C_M_6000.xml"), last);
		// Traced: base/DAY/Masters/../../../x climbs past Masters, DAY and the base, landing at x
		// in the base's parent.
		assertFalse(new File(RECEPTION_BASE, "../x").exists());
		assertFalse(new File(RECEPTION_BASE, DAY + "/Masters/O1").exists());
		// The bad messages must be dropped, not thrown on.
		assertNoneRejected();
	}

	@Test
	public void simpleMessageListenerFilesTextAndBytesMessagesByDayAndId() throws Exception {
		String update = "<feed type=\"update\" timestamp=\"1000\" id=\"A1\"/>";
		String master = "<feed type=\"master\" timestamp=\"2000\" id=\"B1\" name=\"" + CAFE + "\"/>";
		send("SAMPLE", session.createTextMessage(update));
		send("SAMPLE", utf8BytesMessage(master));

		assertFiled(new File(SAMPLE_BASE, "Updates/" + DAY + "/A1/Sample_1000.xml"), update);
		assertFiled(new File(SAMPLE_BASE, "Masters/" + DAY + "/B1/Sample_2000.xml"), master);
	}

	@Test
	public void simpleMessageListenerFilesNeitherAnEscapingIdNorAnObjectMessageNorOneWithoutTimestamp() throws Exception {
		send("SAMPLE", session.createTextMessage("<feed type=\"master\" timestamp=\"4000\" id=\"../../x\"/>"));
		send("SAMPLE", session.createTextMessage("<feed type=\"master\" id=\"T1\"/>"));
		send("SAMPLE", session.createObjectMessage("<feed type=\"master\" timestamp=\"5000\" id=\"O1\"/>"));
		String last = "<feed type=\"master\" timestamp=\"6000\" id=\"S1\"/>";
		send("SAMPLE", session.createTextMessage(last));

		assertFiled(new File(SAMPLE_BASE, "Masters/" + DAY + "/S1/Sample_6000.xml"), last);
		// Traced: Masters/DAY/../../x resolves to x directly under SAMPLE_BASE.
		assertFalse(new File(SAMPLE_BASE, "x").exists());
		assertFalse(new File(SAMPLE_BASE, "Masters/" + DAY + "/O1").exists());
		assertNoneRejected();
	}

	private static void delete(File top) throws Exception {
		if (top.exists()) {
			try (Stream<Path> paths = Files.walk(top.toPath())) {
				// Reverse order puts each child before its parent, so every directory is empty
				// when it is deleted.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static void start(Runnable main) {
		Thread thread = new Thread(main);
		thread.setDaemon(true);
		thread.start();
	}

	private static void send(String queue, Message message) throws Exception {
		// A producer per send, closed at once, so no producer outlives its message.
		MessageProducer producer = session.createProducer(session.createQueue(queue));
		producer.send(message);
		producer.close();
	}

	// The bytes are UTF-8, while the programs' default charset is not (see the pom)
	private static BytesMessage utf8BytesMessage(String text) throws Exception {
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		// The expected text in the bytes tests only matches if the programs decoded these bytes as
		// UTF-8 rather than in their default charset.
		message.setStringProperty("JMS_IBM_Character_Set", "UTF8");
		return message;
	}

	// A message that onMessage throws on is redelivered, then given up to the broker's dead letter queue
	private static void assertNoneRejected() throws Exception {
		MessageConsumer deadLetters = session.createConsumer(session.createQueue("ActiveMQ.DLQ"));
		// Waits one second; null means nothing reached the dead letter queue in that time.
		Message rejected = deadLetters.receive(1000);
		deadLetters.close();
		assertNull(rejected);
	}

	// Waits for the file to hold the message as the programs print it, in the default charset
	private static void assertFiled(File file, String message) throws Exception {
		// The programs end what they write with the line separator.
		String expected = message + System.lineSeparator();
		String actual = null;
		// Polls every 50 ms for up to ten seconds, comparing the whole content each time, since a
		// file may exist before it is fully written.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			actual = file.exists() ? Files.readString(file.toPath(), Charset.defaultCharset()) : null;
			if (expected.equals(actual))
				return;
		}
		// After the timeout, this reports the path and the last content read, or null if the file
		// never appeared.
		assertEquals(file.toString(), expected, actual);
	}
}
