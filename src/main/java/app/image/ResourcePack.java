/*
 * Finds resource bytes for one named set under /res/imgs_<name>/. A loose file is read directly.
 * Otherwise its offset and length come from the filePacks.bin index, and the bytes are cut from
 * the group's aep<n>.bin pack. Packs are cached per group on first use, or all at once by
 * loadPacks, and unloadPacks drops them. When encrypted is set, every returned copy goes through
 * DataReader.decrypt.
 */
package app.image;

import app.anim.GameContext;
import java.io.DataInputStream;
import java.util.Vector;

public final class ResourcePack {
	private Vector names = new Vector();
	private int[] entries = null;
	private int[] groupSizes = null;
	private byte[][] packData = null;
	private boolean[] decoded = null;
	private String imgsDir = null;
	private boolean encrypted = false;
	private String packBase = "";
	private GameContext source = null;

	public ResourcePack(GameContext context) {
		this.source = context;
		this.imgsDir = "imgs_" + this.source.resourceName + "/";
		// Encryption follows the context's loaded flag.
		this.encrypted = this.source.loaded;
		this.packBase = this.source.resourceName + "_";
		loadIndex("/res/" + this.imgsDir + this.packBase + "filePacks.bin");
		resetDecoded();
	}

	public ResourcePack(String name, boolean encrypted) {
		this.packBase = name + "_";
		this.imgsDir = "imgs_" + name + "/";
		this.encrypted = encrypted;
		loadIndex("/res/" + this.imgsDir + this.packBase + "filePacks.bin");
		resetDecoded();
	}

	private void loadIndex(String path) {
		DataInputStream stream = DataReader.openStream(path);
		// Without an index the arrays stay null and names stays empty, so only loose files can be
		// found.
		if (stream == null) {
			return;
		}
		this.names.removeAllElements();

		try {
			int groupCount = DataReader.readShort(stream);
			int entryCount = DataReader.readShort(stream);
			// Three ints per file (offset, length, group) in the same order as names, so name
			// index k maps to entries[3k..3k+2].
			this.entries = new int[entryCount * 3];
			this.groupSizes = new int[groupCount];
			this.packData = new byte[groupCount][];
			this.decoded = new boolean[groupCount];
			int pos = 0;

			for (int group = 0; group < groupCount; ++group) {
				int groupSize = 0;
				int fileCount = DataReader.readShort(stream);

				for (int file = 0; file < fileCount; ++file) {
					String fileName = DataReader.readString(stream);
					this.entries[pos++] = DataReader.readInt(stream);
					this.entries[pos] = DataReader.readInt(stream);
					// groupSizes ends up as the sum of the lengths of the group's files.
					groupSize += this.entries[pos];
					++pos;
					this.entries[pos++] = group;
					this.names.addElement(fileName);
				}

				this.groupSizes[group] = groupSize;
			}

		} catch (Exception e) {
			// A read error stops the index where it is, and entries read before it stay usable.
			;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					;
				}
			}

		}
	}

	public final String imgsDir() {
		return this.imgsDir;
	}

	private void resetDecoded() {
		if (this.decoded == null) {
			return;
		}

		for (int i = 0; i < this.decoded.length; ++i) {
			this.decoded[i] = false;
		}

	}

	// loads a file directly, or else from the pack that holds it
	public final byte[] getResource(String fileName) {
		byte[] data = DataReader.readBytes("/res/" + this.imgsDir + fileName, 0, -1);
		if (data != null) {
			if (this.encrypted) {
				DataReader.decrypt(data);
			}

			return data;
		} else {
			// Example: the third name (index 2) takes offset, length and group from entries[6],
			// [7] and [8].
			int index = this.names.indexOf(fileName);
			if (index < 0) {
				return null;
			} else {
				index *= 3;
				int offset = this.entries[index++];
				int length = this.entries[index++];
				int group = this.entries[index];
				if (this.packData[group] != null) {
					data = new byte[length];
					// Offsets count from the start of the group's pack. Only the copy is
					// decrypted, so the cached pack stays as read.
					System.arraycopy(this.packData[group], offset, data, 0, length);
					if (this.encrypted) {
						DataReader.decrypt(data);
					}

					return data;
				} else {
					byte[] pack = DataReader.readBytes("/res/" + this.imgsDir + this.packBase + "aep" + group + ".bin", 0, -1);
					// If the pack cannot be read, data is still null from the failed loose read,
					// so null is returned and nothing is cached.
					if (pack != null) {
						this.packData[group] = pack;
						data = new byte[length];
						System.arraycopy(pack, offset, data, 0, length);
					}

					if (data != null && this.encrypted) {
						DataReader.decrypt(data);
					}

					return data;
				}
			}
		}
	}

	/**
	 * Reads every group's pack up front, replacing any cached copy.
	 */
	public final void loadPacks() {
		if (this.packData != null) {
			for (int i = 0; i < this.packData.length; ++i) {
				this.packData[i] = DataReader.readBytes("/res/" + this.imgsDir + this.packBase + "aep" + i + ".bin", 0, -1);
			}

		}
	}

	public final void unloadPacks() {
		if (this.packData != null) {
			for (int i = 0; i < this.packData.length; ++i) {
				this.packData[i] = null;
			}

		}
	}
}
