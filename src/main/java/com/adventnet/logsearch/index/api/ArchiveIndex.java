/*
 * Runs one archive pass over an index base directory: warm entries are either moved into hot or,
 * once older than six hours, handled as migrated indexes or deleted. Hot index folders whose
 * trailing timestamp is older than the configured archive window are then zipped into cold, and
 * their hot folders are removed. The first run on an instance also unlocks or merges leftover hot
 * indexes, while later runs ask the API to close old indexers and wait for the indexer queue to
 * drain. When no database is used, file-based cleanup follows, driven by indexCleanupLimit.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.index.util.DBUtil;
import com.adventnet.logsearch.search.BatchSearch;
import com.adventnet.logsearch.search.SearchData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class ArchiveIndex implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(ArchiveIndex.class.getName());
	/**
	 * Starts true and is cleared at the end of the first run's hot-folder checks, so later runs on
	 * the same instance take the close-old-indexers-and-wait branch instead.
	 */
	private boolean isStartingofServer = true;
	/**
	 * Refreshed at the start of every run; it decides whether zip names and the mvWarmFiles reset
	 * go to DBUtil and whether file-based cleanup runs.
	 */
	private boolean isDBUsed = true;
	private String indexType = null;
	
	/**
	 * Initializing with Default IndexType "batch".
	 */	
	public ArchiveIndex()
	{
		this.indexType = "batch";
	}
	
	/**
	 * 
	 * @param indexType :basic/batch
	 * @param startOfServer : For basic indexType, before starting ArchiveTask it will do some extra checks like 
	 * checking whether any currentIndexers left open are still open while server stopped by unlocking it.
	 */
	public ArchiveIndex(String indexType, boolean startOfServer) 
	{
		this.indexType = indexType;
		this.isStartingofServer = startOfServer;
	}
	
	public void run()
	{
		LogIndexingAPI api = LogIndexingAPI.getInstance();
		// Must be set before moveOrRemoveFilesFromWarm, which reads isDBUsed.
		isDBUsed = api.isDBUsed();
		long startTime = System.currentTimeMillis();
		// Recorded before the base-directory check, so the time is updated even when nothing
		// exists to archive.
		api.setLastArchivedTime(indexType,startTime);
		String baseIndexDir = api.getBaseIndexDirName(indexType);
		LOGGER.log(Level.FINER,"Base Index Dir for indexType {0} is {1}",new Object[]{indexType,baseIndexDir});
		if(!new File(baseIndexDir).exists())
		{
			return;
		}
		// Warm is handled before hot is listed, so folders moved from warm into hot in this pass
		// are already candidates for archiving.
		moveOrRemoveFilesFromWarm(baseIndexDir);
		List dirToArchiveFromHot = getDirsToArchive(baseIndexDir + File.separator + "hot", startTime, indexType);
		LOGGER.log(Level.INFO,"List of files to archive from hot for indexType {0} is {1}",new Object[]{indexType,Arrays.toString(dirToArchiveFromHot.toArray())});
		
		if(isStartingofServer)
		{
			File hotDir = new File(baseIndexDir + File.separator + "hot");
			if(hotDir.exists())
			{
				File indexes[] = hotDir.listFiles();
				for(int i = 0; i < indexes.length; i++)
				{		
					// Only names containing an underscore carry the seconds timestamp after the
					// last underscore; other entries are skipped.
					if(indexes[i].getName().lastIndexOf("_") < 0)
					{
						continue;
					}
					String fileName = indexes[i].toString();
					String dateVal = BatchSearch.getDateValue(Long.parseLong(fileName.substring(fileName.lastIndexOf("_")+1)));
					LogIndexer indexer = api.getAvailableIndexersForDate(indexType,dateVal);
					SimpleFSDirectory directory = null;
					try
					{
						// An index still open in a live indexer for that date stays in hot;
						// removing it here keeps the zip loop below from archiving it.
						if(indexer != null && indexer.isCurrentIndex(fileName)) 
						{
							dirToArchiveFromHot.remove(indexes[i]);
						} 
						else 
						{
							// A lock left in place means the writer was never closed; after
							// unlocking, a writer is opened and closed with close(false), which
							// does not wait for merges.
							if(IndexWriter.isLocked(directory = new SimpleFSDirectory( new File(fileName) )))
							{
								LOGGER.log(Level.INFO, " Index {0} at hot is not properly closed. Forcefully closing it ", directory); 
								IndexWriter.unlock(directory);
								IndexWriter writer = new IndexWriter(directory,
										new IndexWriterConfig(Version.LUCENE_41,api.getAnalyzer()));
								writer.close(false);
								writer = null;
							} 
							else 
							{
								// An unlocked index is only merged, and only if it can be read.
								openSelfMergedWriter(directory, fileName);
							}
						}
					} 
					catch(Exception eee)
					{
						eee.printStackTrace();
					} finally {
						if(directory != null){
							directory.close();
						}
					}
				}
			}
			isStartingofServer = false;
		} 
		else 
		{
			// The day is derived from seconds, matching the seconds suffix used in folder names.
			String currentDay=BatchSearch.getDateValue(System.currentTimeMillis()/1000);
			api.optimizeCloseOldIndexers(indexType,currentDay);
			// Polls every 5 seconds until the LogIndexer executor queue is empty; if the sleep is
			// interrupted, the interrupt flag is restored and the run returns without archiving
			// anything.
			while(!LogIndexer.isEmptyExecutorQueue())
			{
				try
				{
					Thread.sleep(5000);
				}catch(Exception ee)
				{
					ee.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
			} 
		}
		for(int i=0; i<dirToArchiveFromHot.size(); i++)
		{
			String hotIndexDirName = ((File)dirToArchiveFromHot.get(i)).getName();
			File coldFileGZName = new File(baseIndexDir + File.separator + "cold", hotIndexDirName + ".gz");
			File coldFileZipName = new File(baseIndexDir + File.separator + "cold", hotIndexDirName + ".zip");
			// An existing cold copy counts only if the zip is complete or the gz is non-empty;
			// then the hot folder is just deleted. Otherwise the folder is zipped again,
			// overwriting a partial zip.
			if(coldFileGZName.exists() || coldFileZipName.exists())
			{
				LOGGER.log(Level.WARNING,
						"Seems to know the file {0} is already compressed into cold folder. Details : {1}",
						new Object[]{dirToArchiveFromHot.get(i),coldFileGZName.getAbsolutePath()});
				if(isCompleteZip(coldFileZipName) || coldFileGZName.length() > 0)
				{
					LogIndexingAPI.getInstance().deleteFiles((File) dirToArchiveFromHot.get(i));	
					continue;
				}
			}
			// createZipFile returns null for a non-directory, an empty index or a failed zip, so
			// only archives actually written are recorded.
			String name = createZipFile(baseIndexDir + File.separator + "hot", hotIndexDirName);
			if(name != null && isDBUsed)
			{
				DBUtil.addIndexFileDetails(new File(name).getName());
			}
		}
		if(!isDBUsed)
		{
			int cleanupDays = Integer.parseInt(api.getProperties().getProperty("indexCleanupLimit"));
			// A limit of zero or less turns the cleanup off.
			if(cleanupDays > 0)
			{
				api.cleanupIndexesByFiles(cleanupDays);
			}
		}
	}
	
	/**
	 * Opens a reader only to prove the index is readable, then merges it synchronously with an
	 * IndexMergeTask that closes its own writer; the callback is null because nothing waits on it.
	 * A too-old or truncated index is logged and left in hot, while a corrupt one is deleted.
	 */
	private void openSelfMergedWriter(SimpleFSDirectory directory, String fileName)
	{
		IndexReader reader = null;
		try 
		{
			reader = DirectoryReader.open(directory);
			reader.numDocs(); // opened only to check that the index can be read
			reader.close();
			new IndexMergeTask(directory, null).startMerge();
		} 
		catch(IndexFormatTooOldException ex)
		{
			LOGGER.log(Level.WARNING, "Exception :: ", ex.getMessage());
			LOGGER.log(Level.INFO, " Index {0} at hot pertains to older version M23, I will proceed", directory);
		}
		catch(EOFException ex)
		{
			LOGGER.log(Level.WARNING, "Read Past EOF Exception", ex);
		}
		catch(CorruptIndexException ex)
		{
			LOGGER.log(Level.WARNING, "Index " + directory + " at hot is corrupt, removing it", ex);
			LogIndexingAPI.getInstance().deleteFiles(new File(fileName),true);
		}
		catch(IOException ioexp)
		{
			ioexp.printStackTrace();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			if(reader != null) 
			{
				try 
				{
					reader.close();
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		}
	}
	/**
	 * Moves warm files to hot if mvWarmFiles is true, otherwise handles or deletes warm files older than the limit.
	 * @param baseIndexDir
	 */
	private void moveOrRemoveFilesFromWarm(String baseIndexDir) 
	{
		File warmDir = new File(baseIndexDir + File.separator + "warm");
		// Moving happens only for the batch type when the mvWarmFiles system property is "true";
		// the property is reset afterwards, so moving is a one-pass action.
		boolean moveFilesToHot = "batch".equals(indexType) && "true".equals(System.getProperty("mvWarmFiles", "false"));
		if(warmDir.exists())
		{
			File[] files = warmDir.listFiles();
			File hotDir = new File(baseIndexDir + File.separator + "hot");
			// The cutoff is six hours, or 21,600,000 ms, before now; newer warm entries are left
			// untouched.
			long limit = System.currentTimeMillis() - (6 * 60 * 60 * 1000); //Old files that are 6 hours older than the current time
			for(int i=0;i<files.length; i++) 
			{
				File file = files[i];
				if(moveFilesToHot) 
				{
					File dest = new File(hotDir, file.getName());
					// The folder is renamed only if its hot counterpart was newly created; if a
					// hot folder of the same name already exists, the warm one stays where it is.
					boolean isCreated = dest.mkdir();
					if(isCreated){
						boolean status = file.renameTo(dest);
						LOGGER.log(Level.INFO,"File Move (to hot dir) status = {0} for file {1}",new Object[]{status,file});
					}
					else{
						LOGGER.log(Level.INFO,"Unable to create a folder {0} during Move Files From Warm",dest.getAbsolutePath());
					}
					
				} 
				else 
				{
					try
					{
						if(file.lastModified() < limit)
						{
							LOGGER.log(Level.INFO, "Checking if this is a migrated index : {0} from warm",file.getAbsolutePath());
							if(SearchData.checkIfMigrate(file.getAbsolutePath(), "cold"))
							{
								IndexReader reader = null;
								try
								{
									reader = DirectoryReader.open(new SimpleFSDirectory(file));
									// An empty index is left in warm for manual removal, and
									// continue skips the status log below.
									if(reader.numDocs() == 0)
									{
										LOGGER.log(Level.WARNING, "O documents found at index {0}, manually delete it", file.getAbsolutePath());
										continue;
									}
									LOGGER.log(Level.INFO,"Calling PostMigrationMethod since this {0} has been migrated in warm",file);
									// The part of the name after the first underscore is passed
									// on; a name with no underscore throws here, and the inner
									// catch logs it.
									MigrateIndex.postMigrationMethod(file.getParent(), file.getName(),file.getName().split("_")[1], "warm");
								} catch(IndexFormatTooOldException ex){
									LOGGER.log(Level.SEVERE, "The index {0} from warm isn't migrated, hence leaving it here", file.getAbsolutePath());
								}catch(Exception ex)
								{
									ex.printStackTrace();
									LOGGER.log(Level.WARNING, "Exception while opening index {0} manually delete it", file.getAbsolutePath());
								} finally{
									if(reader != null){
										reader.close();
									}
								}
							}
							else
							{
								LogIndexingAPI.getInstance().deleteFiles(file);
							}
							// Reports true whenever the entry is gone, whether deleteFiles or
							// postMigrationMethod removed it.
							boolean stat = !file.exists();
							LOGGER.log(Level.INFO,"Deletion status for the index folder : {0} is {1}",new Object[]{file.getAbsolutePath(), stat});
						}
					} catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		if(moveFilesToHot)
		{
			System.setProperty("mvWarmFiles", "false");
			if(isDBUsed) 
			{
				DBUtil.deleteColumnFromSystemConfigurations("mvWarmFiles");
			}
		}
	}

	/** True if the zip was written to its end (its central directory), false for a partial, empty or missing one. */
	private boolean isCompleteZip(File zipFile)
	{
		try
		{
			new ZipFile(zipFile).close();
			return true;
		}
		catch(IOException ex)
		{
			return false;
		}
	}

	/**
	 * Zips every file of hotDir/directoryName into a cold folder beside hot, for example
	 * "base/hot" with "x_5" gives "base/cold/x_5.zip", and returns that path or null. Entries are
	 * stored flat by file name. The hot files are deleted only after all streams have closed
	 * without error, so a failed zip leaves the hot index in place for a later pass.
	 */
	String createZipFile(String indexDirPath, String directoryName) 
	{
		File directory = new File(indexDirPath,directoryName);
		if(!directory.isDirectory()){
		  return null;
		}
		File[] innerFiles = directory.listFiles();
		// Fewer than three entries is treated as an empty index; it is deleted rather than
		// archived, and null is returned.
		if(innerFiles.length < 3)
		{
			for(int i=0; i<innerFiles.length; i++){
				innerFiles[i].delete();
			}
			boolean status = directory.delete();
			if(status) 
			{
				LOGGER.log(Level.INFO,"Deleted the empty index file {0}",directory.getAbsolutePath());
			}
			return null;
		}
		// The cold folder sits under the parent of indexDirPath, next to hot.
		String baseIndexDir = (new File(indexDirPath)).getParent();
		File[] files = directory.listFiles();
		File coldDir = new File(baseIndexDir + File.separator + "cold");
		if(!coldDir.exists())
		{
			coldDir.mkdir();
		}
                String zipFileName = coldDir + File.separator + directoryName + ".zip";
		FileOutputStream dest = null;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		FileInputStream fi = null;
		try 
		{
			File f = new File(zipFileName);
			dest = new FileOutputStream(f);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[8192];
			for (int i=0; i<files.length; i++) 
			{
				String filename = files[i].getName();
				fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, 8192);
				ZipEntry entry = new ZipEntry(filename);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 8192)) != -1) 
				{
					out.write(data, 0, count);
				}
				fi.close();
				origin.close();
			}
		} 
		catch(Exception ee)
		{
			LOGGER.log(Level.INFO,"Exception while creating Zip file {0}",zipFileName);
			ee.printStackTrace();
			return null;
		}
		finally
		{
			try 
			{
				if(origin != null) origin.close();
				if(out != null) out.close();
				if(dest != null) dest.close();
				if(fi != null) fi.close();
			} 
			catch(Exception ee)
			{
				ee.printStackTrace();
				return null;
			}
		}
		for(int i=0; i<files.length; i++){
			files[i].delete();
		}
		directory.delete();
		return zipFileName;
	}
	/**
	 * Gzips an existing zip into cold as name.gz and returns the bare file name, not a path; the
	 * source zip is deleted in the finally block. The .gz form is one of the cold copies the run
	 * loop accepts.
	 */
	private String compressZipFile(String baseIndexDir, String zipFileName)
	{
		if(zipFileName == null) 
		{
			return null;
		}
		BufferedInputStream bis =  null;
		BufferedOutputStream output = null;
		FileInputStream fis = null;
		File out = null;
		File file = null;
		String coldDir = baseIndexDir+File.separator+"cold";
		String fileName = null;
		try
		{
			file = new File(zipFileName);
			fileName = file.getName();
			fileName = fileName.substring(0, fileName.lastIndexOf(".zip"));
			fis = new FileInputStream(file);
			bis =  new BufferedInputStream(fis);
			out = new File(coldDir,fileName+".gz");
			output = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(out)));
			byte buffer[] = new byte[8192];
			int bytesRead;
			while ((bytesRead = bis.read(buffer)) != -1) 
			{
				output.write(buffer, 0, bytesRead);
			}
			output.flush();
			LOGGER.log(Level.FINER, " Successfully created compressed file == {0}.gz", fileName);
		} 
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"Exception while creating gunzip for {0}",zipFileName);
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				if(bis != null) bis.close();
				if(fis != null) fis.close();
				if(output != null) output.close();
				if(file != null) file.delete();
			} catch(Exception ee){
				ee.printStackTrace();
				return null;
			}
		}
		return fileName +".gz";
	}
	/**
	 * Picks hot folders whose seconds suffix is below startTime minus the archive window. For
	 * example, archiveTime 7 and startTime 1,000,000,000 ms give a window of 604,800,000 ms and a
	 * cutoff of 395,200 s: "x_395199" is picked and "x_395200" is not.
	 */
	private List getDirsToArchive(String indexDirPath, long startTime,String indexType) 
	{
		List dirToArchive = new ArrayList();
		File indexDir = new File(indexDirPath);
		if(indexDir.exists())
		{
			File[] subDirs = indexDir.listFiles();
			// Sorting makes the returned list follow path-name order.
			java.util.Arrays.sort(subDirs);
			int len = subDirs.length;
			long[] timeRange = new long[len];
			Properties props = LogIndexingAPI.getInstance().getProperties();
			String configArchiveTime = null;
			if("batch".equals(indexType)){
				// The window in days comes from archiveTime for batch and from archiveTime_Basic
				// for any other type; a missing or non-numeric value throws at the parse below.
				configArchiveTime = props.getProperty("archiveTime");
			}else{
				configArchiveTime = props.getProperty("archiveTime_Basic");
			}
			long configCompressTime = Integer.parseInt(configArchiveTime) * 24L * 60L * 60L * 1000L;
			long logsToArchiveTime = ((startTime-configCompressTime) / 1000L);
			Properties migrationProperties = SearchData.getMigrationProperties("hot");
			String fileName = null;
			for(int i=0;i<len;i++)
			{
				fileName = subDirs[i].getName();
				if(fileName.lastIndexOf("_") >= 0 && Long.parseLong(fileName.substring(fileName.lastIndexOf("_")+1)) < logsToArchiveTime)
				{
					// Folders listed in the hot migration properties have not been migrated yet
					// and are held back from archiving.
					if(!migrationProperties.isEmpty() && migrationProperties.containsKey(fileName)){
						LOGGER.log(Level.WARNING, "The index folder {0} hasn't been migrated. Not archiving it", fileName);
						continue;
					}
					dirToArchive.add(subDirs[i]);
				}
			}
		}
		LOGGER.log(Level.FINER, "Dirs to archive ------------------- {0}", dirToArchive);
		return dirToArchive;
	}
}
