/*
 * Reads and writes the app's private files as UTF-8 text. Failures come back as "" or false rather
 * than as exceptions. readBytes is the shared stream reader that the HTTP requests and photo reads
 * also use.
 */
package com.valtevex.appcore;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's private files, by name.
 */
public class MyIO
{
	/**
	 * Gives "" for a missing or unreadable file.
	 */
	public static String fileToString(Context context, String name)
	{
		try 
		{
			// A missing file makes openFileInput throw FileNotFoundException, an IOException,
			// which gives "".
			return new String(readBytes(context.openFileInput(name)), "UTF-8");
		} 
		catch (IOException e) 
		{
			return "";
		}
	}

	public static boolean writeStringToFile(Context context, String name, String text)
	{
		try 
		{
			// MODE_PRIVATE replaces the file's earlier contents.
			FileOutputStream out=context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			out.close();
			return true;
		} 
		catch (IOException e) 
		{
			return false;
		}
	}

	public static boolean fileExistsInContext(Context context, String name)
	{
		return context.getFileStreamPath(name).exists();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	static byte[] readBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] buffer=new byte[4096];
		int n;
		try 
		{
			// read gives -1 at the end; each read copies n bytes from the 4096-byte buffer.
			while((n=in.read(buffer))!=-1)
			{
				out.write(buffer, 0, n);
			}
		} 
		finally 
		{
			// Closes the stream even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}
}
