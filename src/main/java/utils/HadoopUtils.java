package utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class HadoopUtils {

	/** Deletes the path recursively on the file system it names; a missing path is no error. */
	public static void deleteHDFSFile(String path) throws IOException {
		Path p = new Path(path);
		p.getFileSystem(new Configuration()).delete(p, true);
	}
}
