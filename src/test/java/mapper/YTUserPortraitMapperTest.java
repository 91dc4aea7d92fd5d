/*
 * Unit-tests the mapper's row-key building and map output without a cluster, by running setup on a
 * hand-made map context whose writer collects every emitted KeyValue. Row keys are checked by
 * offset: a salt int at 0, a long key number at 4, the timestamp in seconds at 12 and the passed
 * int at 16. Each test calls setup first, since the mapper reads its settings there.
 */
package mapper;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.map.WrappedMapper;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.junit.Test;

public class YTUserPortraitMapperTest {

	private final YTUserPortraitMapper mapper = new YTUserPortraitMapper();
	/**
	 * Filled by the writer in setup, so map output can be inspected after map returns.
	 */
	private final List<KeyValue> written = new ArrayList<KeyValue>();

	/** Runs setup with the settings under the names that CdrBulkLoader gives them. */
	private YTUserPortraitMapper.Context setup(String ts, String keyIndex, String delim) {
		Configuration conf = new Configuration();
		conf.set("ColumnName", "call");
		conf.set("PrimaryKeyIndex", keyIndex);
		conf.set("PreBuildRegionNum", "3");
		conf.set("TS", ts);
		conf.set("Delim", delim);
		// Only write is needed; close does nothing since nothing is flushed.
		RecordWriter<ImmutableBytesWritable, KeyValue> writer = new RecordWriter<ImmutableBytesWritable, KeyValue>() {
			public void write(ImmutableBytesWritable k, KeyValue v) {
				written.add(v);
			}

			public void close(TaskAttemptContext c) {
			}
		};
		// Reader, committer, reporter and split are null; map only writes through the context,
		// which reaches the writer above.
		YTUserPortraitMapper.Context context = new WrappedMapper<LongWritable, Text, ImmutableBytesWritable, KeyValue>()
				.getMapContext(new MapContextImpl<LongWritable, Text, ImmutableBytesWritable, KeyValue>(
						conf, new TaskAttemptID(), null, writer, null, null, null));
		mapper.setup(context);
		return context;
	}

	/**
	 * Reads the long at byte offset 4 of the key built from field index 1, with 7 as the last
	 * argument.
	 */
	private long number(String field) {
		return Bytes.toLong(mapper.generateRowKey(new String[] { "x", field }, 7), 4);
	}

	@Test
	public void rowKeyHoldsSaltNumberTsHashAndRandom() {
		setup("1700000000123", "1", ",");
		byte[] key = mapper.generateRowKey(new String[] { "x", "13800138000" }, 7);
		assertEquals(24, key.length);
		int salt = Bytes.toInt(key, 0);
		assertTrue(salt >= 0 && salt < 3);
		// The phone number "13800138000" is expected to give the key number 83100831.
		assertEquals(83100831L, Bytes.toLong(key, 4));
		assertEquals(1700000000, Bytes.toInt(key, 12));
		assertEquals(7, Bytes.toInt(key, 16));
		// With no field at the key index, no key is built and null is returned.
		assertNull(mapper.generateRowKey(new String[] { "x" }, 7));
	}

	@Test
	public void rowKeyNumberForTextAndBlankKeys() {
		setup("1700000000", "1", ",");
		// "abc" reversed and padded is not a number, so its hash is padded to 16 digits.
		assertEquals(mapper.getAbsoluteLong("00000000cba", 16), number("abc"));
		for (String blank : new String[] { " ", "000" }) {
			// Both a space and "000" count as blank and give an 18-digit key number.
			assertEquals(18, String.valueOf(number(blank)).length());
		}
	}

	@Test
	public void absoluteLongParsesNumbersAndPadsHashes() {
		assertEquals(123L, mapper.getAbsoluteLong("123", 16));
		// Text that is not a number gives a hash padded to 16 digits.
		assertEquals(3105000000000000L, mapper.getAbsoluteLong("ab", 16));
	}

	@Test
	public void mapWritesWholeLineUnderKeyAtItsIndex() throws Exception {
		YTUserPortraitMapper.Context context = setup("1700000000", "2", "|");
		mapper.map(new LongWritable(0), new Text("a||13800138000|x"), context);
		mapper.map(new LongWritable(1), new Text("a|b"), context);
		// "a|b" has no field at index 2, so only the first line is written.
		assertEquals(1, written.size());
		KeyValue kv = written.get(0);
		// Same key number as the phone number test, since the key field is the same.
		assertEquals(83100831L, Bytes.toLong(CellUtil.cloneRow(kv), 4));
		assertEquals("C", Bytes.toString(CellUtil.cloneFamily(kv)));
		assertEquals("call", Bytes.toString(CellUtil.cloneQualifier(kv)));
		assertEquals("a||13800138000|x", Bytes.toString(CellUtil.cloneValue(kv)));
	}
}
