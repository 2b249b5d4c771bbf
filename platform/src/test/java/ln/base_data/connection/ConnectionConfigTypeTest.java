/*
 * Checks that the JDBC connection type comes back from Java serialization as the very same
 * instance, and that it still encodes and decodes a connection config to an equal config.
 */
package ln.base_data.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectionConfigTypeTest {

	/** A script parameter names its type, and the parameter is sent to the client serialized. */
	@Test
	void theTypeOfAConnectionIsSentAndStillReadsConnections() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Written and read back through in-memory object streams, as a serialized parameter
			// travels.
			out.writeObject(JDBCConnectionConfig.TYPE);
		}
		Object type;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			type = in.readObject();
		}
		// assertSame demands identity, not just equality.
		assertSame(JDBCConnectionConfig.TYPE, type);
		JDBCConnectionConfig config = JDBCConnectionConfig.valueOf(Map.of("host", "localhost"));
		assertEquals(config, JDBCConnectionConfig.TYPE.decode(JDBCConnectionConfig.TYPE.encode(config)));
	}
}
