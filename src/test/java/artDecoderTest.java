/*
 * Tests artDecoder.main by building little-endian SArt archives in memory, writing them into the
 * JUnit temporary directory and running the decoder on them. archive() lays out the bytes, and
 * args() writes them to in.sart and pairs that path with an out directory. Each test then checks
 * either the extracted files or the exception thrown.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class artDecoderTest {

	@TempDir
	Path dir;

	// Lays out an SArt archive: header, entry offset table, entries, then the data of each entry.
	private static byte[] archive(byte[]... entries) {
		// The header takes 8 bytes, then each entry adds a 4-byte table slot and a 16-byte record,
		// so data starts at 8 + 20n; one 4-byte entry gives 28, for 32 bytes in all.
		int mainOffset = 8 + 20 * entries.length;
		int dataSize = 0;
		for (byte[] data : entries)
			dataSize += data.length;
		ByteBuffer buf = ByteBuffer.allocate(mainOffset + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		// Header: a zero short, the entry count as a short, then the data start offset.
		buf.putShort((short) 0).putShort((short) entries.length).putInt(mainOffset);
		for (int i = 0; i < entries.length; i++)
			buf.putInt(8 + 4 * entries.length + 16 * i);
		int offset = 0;
		for (byte[] data : entries) {
			// Each record holds two zero ints, the data length, and its offset relative to the
			// data start, so entries lie back to back.
			buf.putInt(0).putInt(0).putInt(data.length).putInt(offset);
			offset += data.length;
		}
		for (byte[] data : entries)
			buf.put(data);
		return buf.array();
	}

	private String[] args(byte[] archive) throws IOException {
		Path in = Files.write(dir.resolve("in.sart"), archive);
		return new String[] {in.toString(), dir.resolve("out").toString()};
	}

	@Test
	public void extractsEachEntryNamedByItsType() throws IOException {
		byte[][] entries = {
			{(byte) 0x89, 'P', 'N', 'G', 13},
			{'I', 'I', 42, 0, 8},
			{'M', 'M', 0, 42, 0, 0},
			{1, 2},
			{'%', 'P', 'D', 'F', '-'}};
		// Each name is the entry index plus a type taken from the first bytes: the PNG signature
		// gives png, II or MM gives tiff, and anything else, even {1, 2}, gives pdf.
		String[] names = {"0.png", "1.tiff", "2.tiff", "3.pdf", "4.pdf"};
		artDecoder.main(args(archive(entries)));
		for (int i = 0; i < entries.length; i++)
			assertArrayEquals(entries[i], Files.readAllBytes(dir.resolve("out").resolve(names[i])));
	}

	@Test
	public void entryDataPastTheEndIsRefused() throws IOException {
		byte[] whole = archive(new byte[] {'%', 'P', 'D', 'F'});
		// Dropping the last byte leaves the single 4-byte entry ending one byte past the file end.
		String[] args = args(Arrays.copyOf(whole, whole.length - 1));
		IOException e = assertThrows(IOException.class, () -> artDecoder.main(args));
		assertTrue(e.getMessage().startsWith("Entry 0 data out of range"), e.getMessage());
	}

	@Test
	public void missingArchiveIsNotCreated() {
		Path missing = dir.resolve("missing.sart");
		String[] args = {missing.toString(), dir.resolve("out").toString()};
		assertThrows(FileNotFoundException.class, () -> artDecoder.main(args));
		// The input must only be opened for reading, so a missing path leaves no empty file
		// behind.
		assertFalse(Files.exists(missing));
	}
}
