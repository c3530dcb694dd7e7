package app.zip;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * A minimal zip file parser.
 * Locates the central directory of a zip file and
 * computes its CRC value. It does not know a lot about
 * zip format.
 *
 */
final class ZipArchive {


	/**
	 * Offset and size of the central directory.
	 */
	static class DirectoryLocation {
		long offset;
		long size;
	}

	/**
	 * Computes the CRC32 of the central directory of the given zip file.
	 */
	static long computeFileCrc(File zfile) throws java.io.IOException {
		RandomAccessFile raFile = new RandomAccessFile(zfile, "r");
		try {
			DirectoryLocation directoryLocation = findEndRecord(raFile);
			return computeCrc(raFile, directoryLocation);
		} finally {
			raFile.close();
		}
	}

	static long computeCrc(RandomAccessFile raFile, DirectoryLocation loc)
			throws java.io.IOException {
		final CRC32 crc = new CRC32();
		final byte[] buffer = new byte[16384];
		long used = loc.size;
		raFile.seek(loc.offset);
		// Never reads past the directory. The cast is lossless because the value is at most 16384.
		int b = raFile.read(buffer, 0, (int) Math.min(buffer.length, used));
		while (b != -1) {
			crc.update(buffer, 0, b);
			used -= b;
			// Stops once size bytes are hashed. A file ending early gives -1 and a CRC of fewer
			// bytes.
			if (used == 0) {
				break;
			}
			b = raFile.read(buffer, 0, (int) Math.min(buffer.length, used));
		}
		return crc.getValue();
	}

	static DirectoryLocation findEndRecord(RandomAccessFile raf) throws java.io.IOException {
		// readInt is big-endian and zip fields are little-endian, so the EOCD signature is
		// byte-reversed before comparing.
		final long mEocdEndTag = Integer.reverseBytes(0x06054b50);
		boolean found = false;
		// The trailing comment is at most 0xFFFF bytes long, so the scan goes back at most about
		// 64 KiB. For example, a 100-byte file gives pos 78 and stop 0.
		long stop = Math.max(0, raf.length() - MINIMAL_EOCD_LENGTH - 0x10000);
		long pos = raf.length() - MINIMAL_EOCD_LENGTH;
		if (pos < 0) {
			throw new ZipException("File too short to be a zip file: " + raf.length());
		}
		while (!found) {
			raf.seek(pos);
			final int eocdCndTag = raf.readInt();
			if (eocdCndTag == mEocdEndTag) {
				found = true;
			} else {
				--pos;
				if (pos < stop) {
					throw new ZipException("End Of Central Directory signature not found");
				}
			}
		}

		// seek to the EOCD + offset size
		raf.skipBytes(2); // disk number
		raf.skipBytes(2); // disk with central dir
		raf.skipBytes(2); // number of entries on the disk
		raf.skipBytes(2); // total number of entries
		DirectoryLocation loc = new DirectoryLocation();
		// The mask keeps this unsigned 32-bit value positive as a long.
		loc.size = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
		loc.offset = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
		return loc;
	}

	/**
	 * The "end of central directory" length, including trailing comment length.
	 * A necessary minimum for "find end of central directory record".
	 */
	private static final int MINIMAL_EOCD_LENGTH = 22;

}
