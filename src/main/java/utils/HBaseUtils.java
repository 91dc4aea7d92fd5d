package utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class HBaseUtils {

	/** HBase client settings: hbase-default.xml plus any hbase-site.xml on the classpath. */
	public static Configuration getConf() {
		return HBaseConfiguration.create();
	}
}
