/*
 * Exercises the IPv4 helpers: network arithmetic in IPv4Network, address stepping in IPv4Range and
 * IPv4Address, and name and literal checks in InetAddresses. It also covers building Network from
 * this machine's interfaces and the rate limits of ThrottledInputStream and ThrottledOutputStream.
 * Ranges keep a cursor that getNext and getNextAddress both advance, while resetCurIp and getFirst
 * move it back. Timing checks go through copy(), which measures elapsed milliseconds around a
 * 100-byte block loop.
 */
package components.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class NetTest {

	@Test
	void networkFromCidrAndFromMask() {
		// In a /24, .77 masks to network .0 and broadcast .255, and the CIDR signature keeps the
		// host as given. Low and high skip network and broadcast, leaving 254 hosts; the inclusive
		// count adds them back for 256.
		IPv4Network net = new IPv4Network("192.168.1.77/24");
		assertEquals("192.168.1.0", net.getNetworkAddress());
		assertEquals("192.168.1.255", net.getBroadcastAddress());
		assertEquals("255.255.255.0", net.getNetmask());
		assertEquals("192.168.1.77/24", net.getCidrSignature());
		assertEquals("192.168.1.1", net.getLowAddress());
		assertEquals("192.168.1.254", net.getHighAddress());
		assertEquals(254, net.getAddressCount());
		net.setInclusiveHostCount(true);
		assertEquals("192.168.1.0", net.getLowAddress());
		assertEquals("192.168.1.255", net.getHighAddress());
		assertEquals(256, net.getAddressCount());

		// With mask .252, 200 & 252 = 200 and the broadcast is 200 + 3 = 203, leaving only .201
		// and .202 as hosts.
		IPv4Network masked = new IPv4Network("10.1.2.200", "255.255.255.252");
		assertEquals("10.1.2.200", masked.getNetworkAddress());
		assertEquals("10.1.2.203", masked.getBroadcastAddress());
		assertEquals("10.1.2.200/30", masked.getCidrSignature());
		assertArrayEquals(new String[] { "10.1.2.201", "10.1.2.202" }, masked.getAllAddresses());
		// The integer form packs the octets high to low: 10<<24 | 1<<16 | 2<<8 | 200 = 0x0A0102C8.
		assertEquals(0x0A0102C8, masked.asInteger("10.1.2.200"));

		// a top octet over 127 must not spill its sign into the netmask or the count
		IPv4Network wide = new IPv4Network("200.0.0.0/1");
		assertEquals("128.0.0.0", wide.getNetworkAddress());
		assertEquals("255.255.255.255", wide.getBroadcastAddress());
		// A /32 holds a single address, and its non-inclusive host count is 0.
		assertEquals(0, new IPv4Network("10.0.0.1/32").getAddressCount());
	}

	@Test
	void malformedAddressesThrow() {
		// The malformed inputs are, in order: three octets, an octet of 256, a prefix of 33, a
		// mask octet of 300 and non-numeric octets.
		assertThrows(IllegalArgumentException.class, () -> new IPv4Network("192.168.1/24"));
		assertThrows(IllegalArgumentException.class, () -> new IPv4Network("192.168.1.256/24"));
		assertThrows(IllegalArgumentException.class, () -> new IPv4Network("192.168.1.0/33"));
		assertThrows(IllegalArgumentException.class, () -> new IPv4Network("10.0.0.1", "255.0.300.0"));
		assertThrows(IllegalArgumentException.class, () -> new IPv4Address("a.b.c.d"));
	}

	@Test
	void rangesWalkEachAddressOnce() throws Exception {
		// Both ends are included, so .5 to .8 is 4 addresses.
		IPv4Range range = new IPv4Range("10.0.0.5", "10.0.0.8");
		assertEquals(4, walk(range).size());
		// The walk above used up the cursor, so it is rewound. getNextAddress shares that cursor
		// with getNext, which leaves 3 after it has given .5.
		range.resetCurIp();
		assertEquals("10.0.0.5", range.getNextAddress().getHostAddress());
		assertEquals(3, range.getRemaining());
		assertEquals(List.of("10.0.0.6", "10.0.0.7", "10.0.0.8"), addresses(range));
		assertNull(range.getNextAddress());
		assertNull(range.getNext());
		assertTrue(range.contains("10.0.0.8"));
		assertFalse(range.contains("10.0.0.9"));
		// getFirst puts the cursor back at the start, so the next getNext gives .6.
		assertEquals("10.0.0.5", range.getFirst().getAddress());
		assertEquals("10.0.0.6", range.getNext().getAddress());

		// a range of a network starts before its first host
		IPv4Range cidr = new IPv4Range("172.16.0.0/29", false);
		// The /29 range built with false yields the six hosts .1 to .6, leaving out network .0 and
		// broadcast .7.
		assertEquals(List.of("172.16.0.1", "172.16.0.2", "172.16.0.3", "172.16.0.4", "172.16.0.5", "172.16.0.6"),
				walk(cidr));
		// 9 & 248 = 8, and the inclusive range covers all 8 addresses from .8 to .15.
		IPv4Range masked = new IPv4Range("172.16.0.9", "255.255.255.248", true);
		assertEquals(8, walk(masked).size());
		assertTrue(masked.contains("172.16.0.15"));
		assertFalse(masked.contains("172.16.0.16"));
		// The bounds compare unsigned: read as signed ints, 150.x and 200.x would be negative
		// while 100.x stays positive, and 150 would fall outside.
		assertTrue(new IPv4Range("100.0.0.0", "200.0.0.0").contains("150.0.0.0"));

		// Stepping past .255 carries into the third octet, and equality compares address values,
		// so the step back equals a separately built object.
		IPv4Address a = new IPv4Address("10.0.0.255");
		assertEquals("10.0.1.0", a.getNext().getAddress());
		assertEquals(a, a.getNext().getPrevious());
		assertNotEquals(a, a.getNext());
	}

	/**
	 * Collects a range through getNext until it returns null, starting from wherever the cursor
	 * is.
	 */
	private static List<String> walk(IPRange range) {
		List<String> seen = new ArrayList<>();
		for (IPAddress ip = range.getNext(); ip != null; ip = range.getNext()) {
			seen.add(ip.getAddress());
		}
		return seen;
	}

	private static List<String> addresses(IPRange range) {
		List<String> seen = new ArrayList<>();
		for (var ip = range.getNextAddress(); ip != null; ip = range.getNextAddress()) {
			seen.add(ip.getHostAddress());
		}
		return seen;
	}

	@Test
	void addressChecks() {
		// isIPV4 accepts only dotted IPv4 literals, so a host name, an IPv6 literal and an octet
		// of 300 all fail.
		assertTrue(InetAddresses.isIPV4("127.0.0.1"));
		assertFalse(InetAddresses.isIPV4("localhost"));
		assertFalse(InetAddresses.isIPV4("::1"));
		assertTrue(InetAddresses.isIPV6("::1"));
		assertFalse(InetAddresses.isIPV6("127.0.0.1"));
		assertFalse(InetAddresses.isIPV4("127.0.0.300"));
		assertEquals("127.0.0.1", InetAddresses.getIPAddress("localhost"));
		// A name that cannot be resolved gives null rather than an exception.
		assertNull(InetAddresses.getIPAddress("no such host.invalid"));
		assertEquals("localhost", InetAddresses.getHostname("127.0.0.1"));
		assertEquals("127.0.0.1", InetAddresses.getIPV4Address("localhost").getHostAddress());
		assertNull(InetAddresses.getIPV4Address("::1"));
		// The IPv6 result is printed in the uncompressed form that InetAddress uses, and each
		// version-specific lookup gives null for a literal of the other version.
		assertEquals("0:0:0:0:0:0:0:1", InetAddresses.getIPV6Address("::1").getHostAddress());
		assertNull(InetAddresses.getIPV6Address("127.0.0.1"));
	}

	@Test
	void interfacesOfThisMachine() throws Exception {
		// The test depends on this machine: it needs at least one IPv4 interface address, usually
		// loopback.
		int checked = 0;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (!InetAddresses.isIPV4(ia.getAddress().getHostAddress())) {
					continue;
				}
				// Network is built from address/prefix, and its network address must match an
				// IPv4Network made from the same address and the netmask Network derived.
				Network network = new Network(NetworkTypeEnum.IPV4,
						ia.getAddress().getHostAddress() + "/" + ia.getNetworkPrefixLength(), ni);
				IPv4Network expected = new IPv4Network(ia.getAddress().getHostAddress(), network.network.getNetmask());
				assertEquals(expected.getNetworkAddress(), network.network.getNetworkAddress());
				if (ni.isLoopback()) {
					assertEquals("127.0.0.0", network.network.getNetworkAddress());
					// Loopback has no hardware address and reports an empty string. The others
					// report six uppercase hex bytes separated by colons.
					assertEquals("", network.getHardwareAddress());
				} else if (ni.getHardwareAddress() != null) {
					assertTrue(network.getHardwareAddress().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"),
							network.getHardwareAddress());
				}
				checked++;
			}
		}
		assertTrue(checked > 0);
	}

	@Test
	void throttledStreams() throws Exception {
		byte[] data = new byte[4000];
		// The fixed seed makes the data the same on every run.
		new Random(1).nextBytes(data);
		assertThrows(IllegalArgumentException.class, () -> new ThrottledInputStream(new ByteArrayInputStream(data), -1));
		assertThrows(IllegalArgumentException.class, () -> new ThrottledOutputStream(new ByteArrayOutputStream(), -1));

		// 4000 bytes at 10000 per second take at least 400 ms
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		assertTrue(copy(new ThrottledInputStream(new ByteArrayInputStream(data), 10000), read) >= 400);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		assertTrue(copy(new ByteArrayInputStream(data), new ThrottledOutputStream(written, 10000)) >= 400);
		assertArrayEquals(data, read.toByteArray());
		assertArrayEquals(data, written.toByteArray());
		// a source that gives 10 bytes a read is paused for what it gave, not for the buffer
		InputStream shortReads = new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 10));
			}
		};
		// The source hands out at most 10 bytes per read, so 4000 bytes take 400 reads. Pausing
		// for the full 100-byte buffer each time would take 400 × 100 / 10000 s = 4000 ms, while
		// pausing for 10 bytes takes about 400 ms; 2000 lies between the two.
		assertTrue(copy(new ThrottledInputStream(shortReads, 10000), new ByteArrayOutputStream()) < 2000);
		// a rate of 0 does not throttle
		assertTrue(copy(new ThrottledInputStream(new ByteArrayInputStream(data), 0), new ThrottledOutputStream(new ByteArrayOutputStream(), 0)) < 400);
	}

	/**
	 * Copies in 100-byte blocks and gives the milliseconds taken.
	 */
	private static long copy(InputStream in, OutputStream out) throws IOException {
		long start = System.nanoTime();
		byte[] buf = new byte[100];
		// The loop ends when read returns -1 at end of stream; a zero-byte read would also end it.
		for (int n; (n = in.read(buf, 0, buf.length)) > 0;)
			out.write(buf, 0, n);
		return (System.nanoTime() - start) / 1000000;
	}
}
