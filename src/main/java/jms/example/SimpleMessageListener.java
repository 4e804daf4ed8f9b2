package jms.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Receives XML messages from a JMS queue and saves each one as Sample_<timestamp>.xml under
 * Updates or Masters, by day and id.
 */
public class SimpleMessageListener implements MessageListener {

	
	
	/**
	 * Set by the shutdown hook thread and polled by the main thread in receiveMessages.
	 */
	private volatile boolean finishedProcessing = false;
	private static int message_counter = 0;
	
	//
	// This main class will set up message listener thread to listen for endless
	// messages to arrive
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: java SimpleMessageListener  ");
			System.exit(1);
		}

		SimpleMessageListener messageReceiver = new SimpleMessageListener();
		messageReceiver.receiveMessages(args[0], args[1]);
	}

	/*
	 * This routine will load the JMS provider JNDI drivers, load the Queue
	 * Connection Factory and Queue destination information, and initialize the
	 * connection
	 */
	private void receiveMessages(String qcfName, String qName) {
		Context jndiContext = null;
		QueueConnectionFactory queueConnectionFactory = null;
		QueueConnection queueConnection = null;
		QueueSession queueSession = null;
		Queue queue = null;
		QueueReceiver queueReceiver = null;

		// Get a reference to the JNDI Initial context
		try {
			jndiContext = new InitialContext();
		} catch (NamingException ne) {
			System.err.println("NamingException: " + ne.getMessage());
			System.exit(1);
		}

		/*
		 * The following try block will use the JNDI Context to lookup a
		 * reference to the Queue Connection factory object and the queue
		 * objects. In addition, we initialize a Queue Connection, session, and
		 * receiver to wait for messages.
		 */
		try {
			queueConnectionFactory = (QueueConnectionFactory) jndiContext
					.lookup(qcfName);
			queue = (Queue) jndiContext.lookup(qName);
			queueConnection = queueConnectionFactory.createQueueConnection();
			// Non-transacted with AUTO_ACKNOWLEDGE, so a message counts as consumed once onMessage
			// returns, even if saving it failed.
			queueSession = queueConnection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);

			queueReceiver = queueSession.createReceiver(queue);
			queueReceiver.setMessageListener(this);
			// Started only after the listener is registered, so delivery begins once there is a
			// target.
			queueConnection.start();

		} catch (NamingException ne) {
			System.err.println("NamingException: " + ne.getMessage());
			System.exit(1);
		} catch (JMSException jmse) {
			System.err.println("JMSException: " + jmse.getMessage());
			System.err.println("JMSException: " + jmse.getLinkedException());
			System.exit(1);
		}

		// Install shutdown hook for clean up, only now that the connection has started: an
		// earlier System.exit would wait on a hook that waits for this thread.
		ShutdownHook shutdownHook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		/*
		 * This loop will spin as long as the finishedProcessing boolean is
		 * false. In other words, as long as we are not trying to shut down, we
		 * will continue processing messages. Meanwhile, all the message
		 * processing is done in the onMessage method.
		 */
		while (!finishedProcessing) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		/* Time to shut down. Close the Queue connection */
		System.out.println("Shutting down. Closing connections cleanly");
		try {
			queueReceiver.close();
			queueSession.close();
			queueConnection.close();
		} catch (JMSException ignore) {
		}
	}

	/*
	 * This method will process all the incoming messages and handle the
	 * different message types. 1. First we ensure the message is either a
	 * TextMessage or a BytesMessage. 2. If it is a TextMessage, the payload is
	 * read in using the getText method on the TextMessage. 3. If it is a
	 * BytesMessage, the payload is read in byte by byte. Next we will check to
	 * see what character encoding the BytesMessage is specified by looking at
	 * the JMS property of JMS_IBM_Character_Set. Next the payload will be read
	 * in according to the character set specified. 4. Finally the message will
	 * get printed out to the console screen and saved to file.
	 */
	public void onMessage(Message msg) {
		try {
			if (!((msg instanceof TextMessage) || (msg instanceof BytesMessage))) {
				System.err
						.println("JMS message must be a TextMessage or a BytesMessage");

			} else {
				String messageContent = null;
				if (msg instanceof TextMessage) {
					TextMessage tMsg = (TextMessage) msg;
					messageContent = tMsg.getText();

				} else if (msg instanceof BytesMessage) {
					BytesMessage bMsg = (BytesMessage) msg;
					// The body length is a long cast to int, so the whole body is read in a single
					// call.
					int msgLength = (int) bMsg.getBodyLength();
					byte[] message = new byte[msgLength];
					bMsg.readBytes(message);

					// Check if the message character set is UTF8
					if ("UTF8".equals(msg.getStringProperty(
							"JMS_IBM_Character_Set"))) {
						messageContent = new String(message, "UTF-8");
					} else {
						messageContent = new String(message);
					}
				}

				/* We are going to print this message to the console screen */
				System.out.println(messageContent);
				
				/* We are going to write this message to file and create XML doc tree */
				saveMessageToFile(messageContent);


			}

		} catch (JMSException jmse) {
			System.err.println("JMSException: " + jmse.getMessage());
		} catch (UnsupportedEncodingException ue) {
			System.err
					.println("UTF-8 Encoding not supported on this platform. Unable to convert message.");
		}
	}

	/**
	 * For a message with type "update", id "A1" and timestamp 1234567890000, writes
	 * Updates/<ddMMyyyy>/A1/Sample_1234567890000.xml.
	 */
	private void saveMessageToFile(String messageContent) {
		String OutputStub = new String();
		Document doc = null;
		SAXBuilder sb = new SAXBuilder();
		// Do not resolve external entities in incoming messages
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		try {
			doc = sb.build(new StringReader(messageContent));
			Element DocRoot = doc.getRootElement();
			String DocType = DocRoot.getAttributeValue("type");
			String DocTStamp = DocRoot.getAttributeValue("timestamp");
			// Updates and master files are stored apart, one directory
			// per day and per id
			String DocId = DocRoot.getAttributeValue("id");
			// Any type other than "update" goes under Masters. A missing type throws
			// NullPointerException.
			if (DocType.equals("update")) {
				OutputStub = "C:/Documents and Settings/jsmith/My Documents/FeedClient/SampleFiles/Updates/";
			} else {
				OutputStub = "C:/Documents and Settings/jsmith/My Documents/FeedClient/SampleFiles/Masters/";
			}

			// The timestamp must be epoch milliseconds. A missing or non-numeric value throws
			// NumberFormatException, which is printed below like the other failures. The day name
			// uses the default time zone.
			Date tstamp = new Date(Long.parseLong(DocTStamp));
			SimpleDateFormat dte_fmt = new SimpleDateFormat("ddMMyyyy");
			String dirname = dte_fmt.format(tstamp);

			// Now construct the full name of file and save this file to disk
			String OutputDir = OutputStub + dirname;
			// mkdir creates only one level, so the base Updates or Masters directory must already
			// exist.
			new File(OutputDir).mkdir(); // if directory already exist, it will
											// not replace
			OutputDir = OutputDir + "/" + DocId;
			// The id comes from the message, so a value that leaves the base through ".." is
			// refused before mkdir.
			if (!isInsideDirectory(OutputStub, OutputDir)) {
				throw new IOException("Output directory is outside of " + OutputStub + ": " + OutputDir);
			}
			new File(OutputDir).mkdir();
			String OutputFile = OutputDir + "/Sample_" + DocTStamp + ".xml"; // create
																				// filename
																				// based
																				// on
																				// the
																				// timestamp
			FileOutputStream fout = new FileOutputStream(OutputFile);
			new PrintStream(fout).println(messageContent);
			fout.close();

		} catch (JDOMException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		}
	}

	// Tells whether path lies below the directory base
	private static boolean isInsideDirectory(String base, String path) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison.
		String baseDir = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// A trailing separator is added so that "/data/out" does not match "/data/outside/f".
		return target.startsWith(baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator);
	}

	// Ends the receive loop when the JVM shuts down, and waits until the connections are closed
	private class ShutdownHook extends Thread {
		private final Thread receiver = Thread.currentThread();

		public void run() {
			finishedProcessing = true;
			try {
				receiver.join();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
}
