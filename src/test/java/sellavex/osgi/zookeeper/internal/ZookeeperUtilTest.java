/*
 * Starts one standalone ZooKeeper server for the whole class, keeping its data in a temporary
 * folder, and gives each test a fresh connection that is closed afterwards. The tests then check
 * node creation and deletion, connection handling, and how the sequential lock excludes, times out
 * and gives up its place when interrupted.
 */
package sellavex.osgi.zookeeper.internal;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellavex.osgi.zookeeper.IZookeeperOp;
import sellavex.osgi.zookeeper.ZookeeperUtil;

public class ZookeeperUtilTest {

	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	private static ServerCnxnFactory factory;

	private static String config;

	private IZookeeperOp op;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; 60 caps client connections per address.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		factory.startup(new ZooKeeperServer(data.getRoot(), data.getRoot(), 2000));
		// The chosen port is only known after startup, so the connect string is built here.
		config = "127.0.0.1:" + factory.getLocalPort();
	}

	@AfterClass
	public static void stopServer() {
		factory.shutdown();
	}

	@Before
	public void connect() throws Exception {
		op = ZookeeperUtil.createZookeeperOp(config, 10000);
	}

	@After
	public void close() throws Exception {
		op.close();
	}

	private String data(String path) throws Exception {
		// Reads node data through the implementation's client, with no watch and no stat.
		return new String(((ZookeeperOpImpl) op).zk.getData(path, false, null));
	}

	@Test
	public void createPersistentMakesParentsAndKeepsExistingNodes() throws Exception {
		// The trailing slash is accepted, and the missing parents are created with the same data,
		// as the check on /a/b shows.
		op.createPersistent("/a/b/c/", "x".getBytes());
		assertTrue(op.exists("/a/b/c"));
		assertEquals("x", data("/a/b"));
		assertEquals(Arrays.asList("c"), op.childs("/a/b"));
		// Creating an existing node keeps its old data.
		op.createPersistent("/a/b", "y".getBytes());
		assertEquals("x", data("/a/b"));
		assertFalse(op.exists("/a/z"));
		// Null, blank and relative paths must each throw.
		for (String bad : new String[] { null, " ", "a/b" }) {
			try {
				op.createPersistent(bad, null);
				fail(bad);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void deleteRemovesOnlyALeaf() throws Exception {
		op.createPersistent("/r/e", null);
		try {
			op.delete("/r");
			fail();
		} catch (Exception expected) {
		}
		op.delete("/r/e");
		assertFalse(op.exists("/r/e"));
		assertTrue(op.exists("/r"));
	}

	@Test
	public void deleteChildKeepsTheNodeAndDeleteAllRemovesIt() throws Exception {
		op.createPersistent("/d/e/f", null);
		op.createPersistent("/d/g", null);
		op.deleteChild("/d");
		assertEquals(Arrays.asList(), op.childs("/d"));
		op.createPersistent("/d/e/f", null);
		op.deleteAll("/d");
		assertFalse(op.exists("/d"));
		// A second deleteAll on a missing node must not throw.
		op.deleteAll("/d");
	}

	@Test
	public void connRefusesBlankConfigAndCloseEndsTheSession() throws Exception {
		try {
			new ZookeeperOpImpl().conn(" ", 10000);
			fail();
		} catch (Exception expected) {
		}
		op.close();
		try {
			op.exists("/");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void lockExcludesOtherContendersOfTheSameName() throws Exception {
		Lock first = ZookeeperUtil.createZookeeperSequentialLock(config, "/locks", "job");
		Lock second = ZookeeperUtil.createZookeeperSequentialLock(config, "/locks", "job", 10000);
		Lock other = ZookeeperUtil.createZookeeperSequentialLock(config, "/locks", "jog");
		first.lock();
		assertFalse(second.tryLock());
		long start = System.nanoTime();
		assertFalse(second.tryLock(300, TimeUnit.MILLISECONDS));
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
		// Failed tries delete their own nodes, so only the holder's node is left.
		assertEquals(1, op.childs("/locks").size());
		// Nodes of another name are skipped by the prefix and length filter, so "jog" is free at
		// once.
		assertTrue(other.tryLock());
		Thread waiter = new Thread(second::lock);
		waiter.start();
		waiter.join(500);
		assertTrue(waiter.isAlive());
		first.unlock();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		// The released node is gone, so a new try by first queues behind second's node.
		assertFalse(first.tryLock());
		second.unlock();
		assertTrue(first.tryLock());
	}

	@Test
	public void interruptedWaitGivesUpItsPlace() throws Exception {
		Lock first = ZookeeperUtil.createZookeeperSequentialLock(config, "/wait", "job");
		Lock second = ZookeeperUtil.createZookeeperSequentialLock(config, "/wait", "job");
		first.lock();
		Thread waiter = new Thread(() -> {
			try {
				second.lockInterruptibly();
			} catch (InterruptedException expected) {
			}
		});
		waiter.start();
		// Waits until the waiter has created its node, so the interrupt ends a queued wait.
		while (op.childs("/wait").size() < 2) {
			Thread.sleep(10);
		}
		waiter.interrupt();
		waiter.join(5000);
		// The interrupted acquire deleted its node, leaving only first's.
		assertEquals(1, op.childs("/wait").size());
	}
}
