/*
 * Maps each delimited text line to one HBase cell under family C and the configured qualifier,
 * with the whole line as the value. setup must run first, because it replaces the static defaults
 * with the configured key index, region count, timestamp and delimiter. Each row key is built by
 * generateRowKey from the chosen key field, and lines whose key cannot be built are skipped.
 */
package mapper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

import utils.StrUtils;

public class YTUserPortraitMapper extends
		Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {

	private static byte[] CF;
	private static byte[] QUALIFIER;

	public static void main(String[] args) {

	}
	// 主叫号码索引值

	private static int cPrimaryKeyIndex = 14;
	private static int cPreBuildRegionNum = 10;
	private static int ts = 0;
	private static String delim = ",";

	@Override
	protected void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		String row = value.toString();
		String[] s = StrUtils.split(row, this.delim);
		byte[] rowkey = generateRowKey(s, s.hashCode());
		if (rowkey != null) {
			ImmutableBytesWritable rowKeyWritable = new ImmutableBytesWritable(
					rowkey);
			context.write(rowKeyWritable, new KeyValue(rowkey, this.CF,
					this.QUALIFIER, Bytes.toBytes(row)));
		}
	}

	public void setup(Context context) {
		Configuration conf = context.getConfiguration();
		this.CF = Bytes.toBytes("C");
		this.QUALIFIER = Bytes.toBytes(conf.get("ColumnName"));
		this.cPrimaryKeyIndex = Integer.parseInt(conf
				.get("PrimaryKeyIndex"));
		this.cPreBuildRegionNum = Integer.parseInt(conf
				.get("PreBuildRegionNum"));
		// TS is cut or right-padded with zeros to ten digits, so 12345 becomes 1234500000; a
		// result above 2147483647 makes parseInt throw and fails the task.
		this.ts = Integer.parseInt(StringUtils.rightPad(conf.get("TS")
				.length() > 10 ? conf.get("TS").substring(0, 10) : conf
				.get("TS"), 10, "0"));
		this.delim = conf.get("Delim");
	}

	/**
	 * Builds a 24-byte key from a 4-byte salt, an 8-byte number taken from the key field, the
	 * 4-byte ts, the 4-byte hashcode and a 4-byte random int; the random tail keeps rows with
	 * equal prefixes apart.
	 */
	public byte[] generateRowKey(String[] r, int hashcode) {
		try {
			String revMsisdn;
			long msisdn;
			// When StrUtils flags the field, a random number right-padded to 18 digits takes the
			// place of the field's value.
			if (StrUtils.isBlankOrZeroString(r[cPrimaryKeyIndex])) {
				msisdn = (long) (Math.random() * 1000000000000000000L);
				revMsisdn = StringUtils.rightPad(String.valueOf(msisdn), 18, "0");
				msisdn = Long.parseLong(revMsisdn);
			} else {
				// For example, 12345 reverses to 54321, pads to 00000054321 and parses as 54321.
				revMsisdn = StringUtils.leftPad(new StringBuffer(
						r[cPrimaryKeyIndex]).reverse().toString(), 11, "0");
				// 主键字段反转后左边补0至11位
				msisdn = getAbsoluteLong(revMsisdn, 16);
				// long形式
			}
			// For non-negative hashes the salt lies between 0 and the region count minus one,
			// which spreads keys across the pre-split regions.
			int salt = Math.abs(revMsisdn.hashCode()) % this.cPreBuildRegionNum;
			// 按预分区数取模得到分区前缀
			int randomNum = (int) (Math.random() * Integer.MAX_VALUE);
			// 保证主键唯一性
			return Bytes.add(Bytes.add(Bytes.toBytes(salt), Bytes.toBytes(msisdn), Bytes.toBytes(this.ts)), Bytes.toBytes(hashcode), Bytes.toBytes(randomNum));
		} catch (Exception e) {
			// Any failure, such as a line with too few fields for the key index, returns null, and
			// map then writes nothing for that line.
			return null;// 异常数据丢弃
		}
	}

	public long getAbsoluteLong(String text, int fixLen) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException exp) {
			// Non-numeric text falls back to its absolute hash, right-padded with zeros to fixLen
			// digits; 16 digits still fit in a long.
			return Long.parseLong(StringUtils.rightPad(String.valueOf(Math.abs(text.hashCode())), fixLen, "0"));
		}
	}
}
