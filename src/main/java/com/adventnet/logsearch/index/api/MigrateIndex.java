package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.index.util.DBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexUpgrader;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Upgrades indexes of older Lucene formats to the current one and keeps the migration lists up to date.
 * The lists live in getBaseIndexDirName("batch") (see SearchData.getMigrationProperties):
 * hot.properties is keyed by the hot index dir name; cold.properties is keyed by the log-day seconds
 * of an archive, with a comma separated list of the archive names of that day as value.
 */
public class MigrateIndex {
	private static final Logger LOGGER = Logger.getLogger(MigrateIndex.class.getName());
	private static final Object PROPERTIES_LOCK = new Object();

	private MigrateIndex() {
	}

	/**
	 * Upgrades the index in the given directory in place (a 3.x index is rewritten in the current format)
	 * and, for a hot index, removes it from hot.properties. Never throws.
	 * @return true if the index then opens; false on any failure, e.g. a 2.x index or a path that is not a directory
	 */
	public static boolean upgradeIndexTo36(String dir) {
		try {
			File indexDir = new File(dir);
			if (!indexDir.isDirectory()) {
				LOGGER.log(Level.WARNING, "Cannot upgrade {0}, it is not an index directory", dir);
				return false;
			}
			Directory directory = FSDirectory.open(indexDir);
			try {
				new IndexUpgrader(directory, Version.LUCENE_46, null, false).upgrade();
			} finally {
				directory.close();
			}
			// the callers open the index the same way next
			SimpleFSDirectory checkDir = new SimpleFSDirectory(indexDir);
			try {
				new ReaderManager(checkDir).close();
			} finally {
				checkDir.close();
			}
			if ("hot".equals(indexDir.getParentFile().getName())) {
				removeFromHotProperties(indexDir.getName());
			}
			LOGGER.log(Level.INFO, "Upgraded the index {0}", dir);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not upgrade the index " + dir, e);
			return false;
		}
	}

	/**
	 * Removes an archive from the value of dateKey in cold.properties (the key goes once its value is empty).
	 * @param dateKey log-day seconds of the archive
	 * @param coldFileName the archive's name, e.g. "123_456.zip"; it matches a listed name with or without extension
	 * @param batchBaseDir the directory of cold.properties
	 */
	public static void updateColdProperties(String dateKey, String coldFileName, String batchBaseDir) throws IOException {
		synchronized (PROPERTIES_LOCK) {
			File file = new File(batchBaseDir, "cold.properties");
			if (!file.exists()) {
				return;
			}
			Properties properties = load(file);
			String value = properties.getProperty(dateKey);
			if (value == null) {
				return;
			}
			String name = withoutExtension(coldFileName);
			StringBuilder remaining = new StringBuilder();
			for (String entry : value.split(",")) {
				entry = entry.trim();
				if (entry.isEmpty() || withoutExtension(entry).equals(name)) {
					continue;
				}
				if (remaining.length() > 0) {
					remaining.append(',');
				}
				remaining.append(entry);
			}
			if (remaining.length() == 0) {
				properties.remove(dateKey);
			} else {
				properties.setProperty(dateKey, remaining.toString());
			}
			store(properties, file);
		}
	}

	/**
	 * Archives a migrated index again: upgrades parentDir/indexName if it is not yet (Lucene 4 also opens
	 * 3.x indexes as they are), zips it into the cold directory beside parentDir, replacing the old archive
	 * (ArchiveIndex.createZipFile also deletes parentDir/indexName), and drops it from cold.properties.
	 * @param parentDir the directory holding the index (the warm directory)
	 * @param indexName the index dir name, "createdSec_logDaySec"
	 * @param dateKey the log-day seconds, its key in cold.properties
	 * @param subDirType the name of the directory holding the index ("warm"); used in messages only
	 * @throws IOException if the index cannot be upgraded or zipped; it is then left as it was
	 */
	public static void postMigrationMethod(String parentDir, String indexName, String dateKey, String subDirType) throws IOException {
		File indexDir = new File(parentDir, indexName);
		if (!upgradeIndexTo36(indexDir.getPath())) {
			throw new IOException("Could not upgrade the index " + indexName + " in " + subDirType); //NO I18N
		}
		String zipFileName = new ArchiveIndex().createZipFile(parentDir, indexName);
		if (zipFileName == null) {
			throw new IOException("Could not archive the index " + indexName + " from " + subDirType); //NO I18N
		}
		LogIndexingAPI api = LogIndexingAPI.getInstance();
		File oldArchive = new File(new File(zipFileName).getParentFile(), indexName + ".gz");
		if (oldArchive.exists() && oldArchive.delete() && api.isDBUsed()) {
			DBUtil.renameIndexFileDetails(oldArchive.getName(), new File(zipFileName).getName());
		}
		updateColdProperties(dateKey, indexName, api.getBaseIndexDirName("batch"));
		LOGGER.log(Level.INFO, "Migrated index {0} from {1} archived again as {2}", new Object[]{indexName, subDirType, zipFileName});
	}

	private static void removeFromHotProperties(String indexName) throws IOException {
		synchronized (PROPERTIES_LOCK) {
			File file = new File(LogIndexingAPI.getInstance().getBaseIndexDirName("batch"), "hot.properties");
			if (!file.exists()) {
				return;
			}
			Properties properties = load(file);
			if (properties.remove(indexName) != null) {
				store(properties, file);
			}
		}
	}

	private static String withoutExtension(String name) {
		int dot = name.indexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	private static void store(Properties properties, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}
}
