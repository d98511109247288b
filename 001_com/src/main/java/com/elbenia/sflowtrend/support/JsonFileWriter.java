package com.elbenia.sflowtrend.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import tools.jackson.databind.DatabindException;
import tools.jackson.databind.ObjectWriter;

/**
 * Utility function to write JSON to files.
 */
public class JsonFileWriter 
{
	/** Encoding type. */
	private static final Charset charset = StandardCharsets.UTF_8;
	
	/** Write an object as UTF-8 JSON to a file, followed by a newline.
	 * 
	 * @param path     path to write to
	 * @param writer   writer to use when generating object
	 * @param object   object to write to file
	 * @throws DatabindException
	 * @throws IOException
	 */
	public static void writeJsonFile(File path, ObjectWriter writer, Object object)
		throws DatabindException, IOException
	{
		// The file is truncated as soon as it is opened, so a failure during serialization leaves
		// it partly written.
		FileOutputStream out = new FileOutputStream(path);
		try (OutputStreamWriter o = new OutputStreamWriter(out, charset)) {
			// Closing the writer at the end of the try also closes the underlying
			// FileOutputStream.
			writer.writeValue(o, object);
			o.append('\n');
		}
	}

}
