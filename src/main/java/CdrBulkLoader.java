/*
 * Runs a MapReduce job that turns delimited text files in an upload directory into HBase HFiles
 * for an existing table, then bulk-loads those HFiles into the table. The eight positional
 * arguments are, in order: table, column qualifier, pre-split region count, key field index,
 * timestamp, upload directory, HFile output directory and delimiter. The middle ones reach the
 * mapper through the job configuration. The job must finish before loading starts, and the
 * directories are cleared afterwards.
 */
import java.io.IOException;

import mapper.YTUserPortraitMapper;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

import utils.HBaseUtils;
import utils.HadoopUtils;

public class CdrBulkLoader {
    public static void main(String[] args)
    {
        // Fewer than eight arguments throws ArrayIndexOutOfBoundsException before any job is
        // built.
        String HTableName = args[0];
        String ColumnName = args[1];
        String PreBuildRegionNum = args[2];
        String PrimaryKeyIndex = args[3];
        String TS = args[4];
        String UploadDir = args[5];
        String BulkLoadDir = args[6];
        String delim = args[7];
        boolean loaded = false;
        HTable ht = null;
        try
        {
            Configuration conf = new  Configuration();
            // These key names are the ones the mapper's setup reads back, so renaming one side
            // breaks the other.
            conf.set("ColumnName", ColumnName);
            conf.set("PrimaryKeyIndex", PrimaryKeyIndex);
            conf.set("PreBuildRegionNum", PreBuildRegionNum);
            conf.set("TS", TS);
            conf.set("Delim",delim);
            Job bulkloadjob = new Job(conf, "Bulk_Load_" + HTableName);

            bulkloadjob.setJarByClass(CdrBulkLoader.class);

            bulkloadjob.setMapperClass(YTUserPortraitMapper.class);
            bulkloadjob.setMapOutputKeyClass(ImmutableBytesWritable.class);
            bulkloadjob.setMapOutputValueClass(KeyValue.class);

            FileInputFormat.addInputPath(bulkloadjob, new Path(UploadDir));
            FileOutputFormat.setOutputPath(bulkloadjob, new Path(BulkLoadDir));

            bulkloadjob.setOutputFormatClass(HFileOutputFormat2.class);

            ht = new HTable(HBaseUtils.getConf(), HTableName);
            // Sets the reducer, the partitioner and the reduce count from the table's current
            // region boundaries, so the table must already exist when this runs.
            HFileOutputFormat2.configureIncrementalLoad(bulkloadjob, ht);
            if (!bulkloadjob.waitForCompletion(true))
                throw new IOException("Bulk load job failed: " + HTableName);
            LoadIncrementalHFiles loader = new LoadIncrementalHFiles(HBaseUtils.getConf());
            // Moves the finished HFiles into the table's regions; this is reached only after the
            // job reported success.
            loader.doBulkLoad(new Path(BulkLoadDir), ht);
            loaded = true;
        }
        catch (Exception e)
        {
            // Fails the run, so callers see a non-zero exit status.
            throw new RuntimeException(e);
        }
        finally
        {
            // Runs after success or failure alike; the upload directory is kept unless the load
            // happened, so a failed run can be repeated.
            try
            {
                if (ht != null)
                    ht.close();
                if (loaded)
                    HadoopUtils.deleteHDFSFile(UploadDir);
                // The HFile output directory is removed on every path, including after a failed
                // job or load.
                HadoopUtils.deleteHDFSFile(BulkLoadDir);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
