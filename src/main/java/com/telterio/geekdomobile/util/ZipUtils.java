/*
 * Provides static helpers that replace one entry inside an existing zip, pack a directory tree
 * into a new zip, and unpack a zip into a folder. replaceZipEntry moves the archive to a temporary
 * file and streams it back to the original path, writing the new content last. unzip checks every
 * entry path against the target folder before writing it, and reports any failure as false instead
 * of throwing.
 */
package com.telterio.geekdomobile.util;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

	
	public static void replaceZipEntry(File mZipFile, File mNewZipEntry, String mZipEntryToReplace)
	throws IOException {
		// The fixed temporary name is deleted first so the rename below can claim it.
		File tmpFile = new File(Environment.getExternalStorageDirectory(), "geekdo_tmp.zip");
		tmpFile.delete();
		
		// On a failed rename the original archive is left untouched and nothing else runs.
		if (!mZipFile.renameTo(tmpFile)) {
			throw new RuntimeException("Could not rename the file " + mZipFile.getAbsolutePath()
					+ " to " + tmpFile.getAbsolutePath());
		}
		
		final byte[] buf = new byte[1024];
		
		ZipInputStream zin = new ZipInputStream(new FileInputStream(tmpFile));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mZipFile));
		ZipEntry entry = null;
		
		while ((entry = zin.getNextEntry()) != null) {
			String name = entry.getName();
			
			// Each kept entry is copied under its name only, so the new archive does not keep the
			// original entry's other fields.
			if (!name.equals(mZipEntryToReplace)) {
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the ZIP file to the output file
				int len;
				// Reading from the ZipInputStream returns only the current entry's bytes and ends
				// at that entry's end.
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
		
		// Close the input stream
		zin.close();
		
		// Add the replacement file
		InputStream in = new FileInputStream(mNewZipEntry);
		// Add ZIP entry to output stream.
		out.putNextEntry(new ZipEntry(mZipEntryToReplace));
		// Transfer bytes from the file to the ZIP file
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// Complete the entry
		out.closeEntry();
		in.close();

		// Complete the ZIP file
		out.close();
		// The temporary copy is removed only after the rebuilt archive has been closed.
		tmpFile.delete();
	}


	public static void zipDirectory(String zipFilename,String  dir) throws IOException
	{	
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilename));
		File dirObj = new File(dir);
		try {
			addToZip(out,dirObj,"");
		} finally {
			out.close();
		}
	}

	private static void addToZip(ZipOutputStream out,File file, String path) throws IOException
	{	
		if (file.isDirectory()) {
				File[] files = file.listFiles();
				// Entry names trace as follows: the root gives "/" and its children keep bare
				// names such as "a.txt", while a subfolder "sub" gives "sub/" and children like
				// "sub/x.txt".
				out.putNextEntry(new ZipEntry(path+"/"));
				path =path.length()==0?"":path+"/";
				for (int i = 0; i < files.length; i++) {
					addToZip(out,files[i],path+files[i].getName());
				}
		}
		else
		{
			// A file entry takes its content from the file, copied one byte per read call.
			out.putNextEntry(new ZipEntry(path));
			int content ;
			FileInputStream in = new FileInputStream(file);
			try {
				while((content =in.read())!=-1)
				{
					out.write(content);
				}
			} finally {
				in.close();
			}
		}
		
	}

	/**
	 * use ZipFile unzip file and write it to like the zip architecture
	 * @param filename zip file path
	 * @param dir destination folder
	 * @return if unzip successfully return true
	 */
	public static boolean unzip(String filename ,String dir){
		// This size is used for both the output stream buffer and the read array.
		int BUFFER = 4084;
		try{
			ZipFile zfile=new ZipFile(filename);
			Enumeration<?> entries = zfile.entries(); //列举所有条目
			String ch = new String();
			while(entries.hasMoreElements())
			{
				ZipEntry entry=(ZipEntry)entries.nextElement();
				// A single entry outside the target aborts the whole unzip with false, but files
				// written by earlier entries stay on disk.
				if(!isWithinDir(dir, entry.getName())){
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if(entry.isDirectory()){
					ch = entry.getName();
					ch = new File(dir, ch).getPath();
					File fileindentity = new File(ch);
					fileindentity.mkdirs();
					continue;
				}
				else{
					BufferedInputStream bis = new BufferedInputStream(zfile.getInputStream(entry));
					// Parent folders are created here too, because an archive may list files
					// without their directory entries.
					File file = new File(dir, entry.getName());

					File dirs = file.getParentFile();
					if(dirs != null){
						if(!dirs.exists()){
							dirs.mkdirs();
						}
					}
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream bos = new BufferedOutputStream(fos,BUFFER);
					int count =0;
					byte data[] = new byte[BUFFER];
					while((count=bis.read(data, 0, BUFFER)) != -1){
						bos.write(data,0,count);
					}
					bos.flush();
					bos.close();
					bis.close();
				}
			}
			zfile.close();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	private static boolean isWithinDir(String dir, String name) throws IOException {
		// Both paths are made canonical so ".." parts and symbolic links are resolved before
		// comparing.
		String base = new File(dir, ".").getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		// The trailing separator makes "/data/out" reject "/data/outside/x"; for example, name
		// "../x" resolves to "/data/x" and fails, while an empty name equals the base and passes.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

}
