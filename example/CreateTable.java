// Example: creates the loader's table with family C, pre-split into N regions at the 4-byte
// salts 1 ... N-1, as an HBase shell `create` does on a cluster. Arguments: TABLE N
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.util.Bytes;

import utils.HBaseUtils;

public class CreateTable {
    public static void main(String[] args) throws Exception
    {
        byte[][] splits = new byte[Integer.parseInt(args[1]) - 1][];
        for (int salt = 1; salt <= splits.length; salt++)
        {
            splits[salt - 1] = Bytes.toBytes(salt);
        }
        HTableDescriptor table = new HTableDescriptor(TableName.valueOf(args[0]));
        table.addFamily(new HColumnDescriptor("C"));
        try (Connection connection = ConnectionFactory.createConnection(HBaseUtils.getConf());
                Admin admin = connection.getAdmin())
        {
            admin.createTable(table, splits);
        }
    }
}
