/*
 * Runs the bulk loader end to end against an in-process ZooKeeper and single-server HBase cluster,
 * then scans the table to check row keys and stored lines. A second run with a non-numeric region
 * count must throw and leave its input folder in place.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CdrBulkLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsGoodLinesIntoTableAndRemovesFolders() throws Exception
    {
        HBaseTestingUtility hbase = new HBaseTestingUtility();
        // HBaseUtils.getConf() and the job find ZooKeeper at the default port.
        hbase.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", 2181);
        hbase.startMiniZKCluster();
        // One master and one region server; ZooKeeper must already be running.
        hbase.startMiniHBaseCluster(1, 1);
        try
        {
            byte[] c = Bytes.toBytes("C");
            // Splits at salts 1 and 2 give three regions, matching the region count of 3 passed to
            // the loader.
            Table table = hbase.createTable(TableName.valueOf("cdr"), new byte[][] { c },
                    new byte[][] { Bytes.toBytes(1), Bytes.toBytes(2) });
            File upload = tmp.newFolder("upload");
            File bulk = new File(tmp.getRoot(), "bulk");
            // Of the three lines, "short" has no field at index 1 and is expected to be skipped;
            // "b||y" has an empty key field yet is still loaded.
            Files.write(new File(upload, "calls.txt").toPath(),
                    Bytes.toBytes("a|13800138000|x\nb||y\nshort\n"));

            // Arguments: table, column qualifier, region count, key field index, timestamp in
            // milliseconds, input folder, output folder, delimiter.
            CdrBulkLoader.main(new String[] { "cdr", "call", "3", "1", "1700000000123",
                    upload.getPath(), bulk.getPath(), "|" });

            Set<String> values = new HashSet<String>();
            ResultScanner rows = table.getScanner(c);
            for (Result r : rows)
            {
                byte[] key = r.getRow();
                assertEquals(24, key.length);
                assertTrue(Bytes.toInt(key, 0) >= 0 && Bytes.toInt(key, 0) < 3);
                // The key stores the millisecond timestamp 1700000000123 as the seconds value
                // 1700000000.
                assertEquals(1700000000, Bytes.toInt(key, 12));
                values.add(Bytes.toString(r.getValue(c, Bytes.toBytes("call"))));
            }
            assertEquals(new HashSet<String>(java.util.Arrays.asList("a|13800138000|x", "b||y")), values);
            // A successful run deletes both the input folder and the bulk output folder.
            assertFalse(upload.exists());
            assertFalse(bulk.exists());

            // A region count that is not a number fails the map job: the run fails, input kept.
            Files.write(new File(tmp.newFolder("upload"), "calls.txt").toPath(), Bytes.toBytes("a|1|x\n"));
            assertThrows(RuntimeException.class, () -> CdrBulkLoader.main(new String[] { "cdr", "call",
                    "x", "1", "1700000000123", upload.getPath(), bulk.getPath(), "|" }));
            // "upload" was recreated at the same path, so this checks the failed run kept it.
            assertTrue(upload.exists());
        }
        finally
        {
            hbase.shutdownMiniCluster();
        }
    }
}
