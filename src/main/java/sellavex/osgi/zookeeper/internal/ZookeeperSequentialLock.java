package sellavex.osgi.zookeeper.internal;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;

/**
 * A lock shared between processes: each contender creates an EPHEMERAL_SEQUENTIAL child of the
 * base path named after the lock, and the lowest sequence number of that lock name holds it. Each
 * object is one contender.
 */
public class ZookeeperSequentialLock implements Lock {

	private static Logger _logger = LogManager.getLogger(ZookeeperSequentialLock.class);

	private static final int DEFAULT_SESSION_TIMEOUT = 30000;

	// sequential nodes end in a ten digit counter
	private static final int SEQUENCE_LENGTH = 10;

	private final ZookeeperOpImpl op = new ZookeeperOpImpl();

	private final String path;

	private final String lockName;

	// full path of this contender's node, null when it has none
	private String node;

	public ZookeeperSequentialLock(String config, String path, String lockName) {
		this(config, path, lockName, DEFAULT_SESSION_TIMEOUT);
	}

	public ZookeeperSequentialLock(String config, String path, String lockName, int sessionTimeout) {
		this.path = path;
		this.lockName = lockName;
		try {
			op.conn(config, sessionTimeout);
			op.createPersistent(path, new byte[] {});
		} catch (Exception e) {
			_logger.warn(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates this contender's node and waits until no node of the same lock name comes before it.
	 * A negative time waits without limit; a try that times out or is interrupted deletes the node.
	 */
	private boolean acquire(long nanos) throws InterruptedException {
		// With nanos 0 the deadline is now, so a held lock makes the first timed wait fail at
		// once.
		long deadline = System.nanoTime() + nanos;
		try {
			node = op.zk.create(path + "/" + lockName, new byte[] {}, ZooDefs.Ids.OPEN_ACL_UNSAFE,
					CreateMode.EPHEMERAL_SEQUENTIAL);
			// The last segment is the lock name plus the counter, so names of equal length order
			// by the counter.
			String own = node.substring(node.lastIndexOf('/') + 1);
			while (true) {
				// only the node just before this one is watched
				String previous = null;
				List<String> children = op.zk.getChildren(path, false);
				for (String c : children) {
					// The length and prefix tests keep out nodes of other lock names under the
					// same base path, such as a longer name starting with this one.
					if (c.length() == lockName.length() + SEQUENCE_LENGTH && c.startsWith(lockName)
							&& c.compareTo(own) < 0 && (previous == null || c.compareTo(previous) > 0)) {
						previous = c;
					}
				}
				if (previous == null) {
					return true;
				}
				CountDownLatch gone = new CountDownLatch(1);
				// Null means the predecessor vanished after the listing, so the children are read
				// again.
				if (op.zk.exists(path + "/" + previous, event -> gone.countDown()) == null) {
					continue;
				}
				if (nanos < 0) {
					gone.await();
				} else if (!gone.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
					// Deleting the node lets later contenders move up.
					unlock();
					return false;
				}
			}
		} catch (KeeperException e) {
			_logger.warn(e);
			unlock();
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			unlock();
			throw e;
		}
	}

	@Override
	public void lock() {
		// Each interrupted try has deleted its node, so the retry queues again at the back; the
		// interrupt is restored once the lock is held.
		boolean interrupted = false;
		while (true) {
			try {
				acquire(-1);
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		acquire(-1);
	}

	@Override
	public boolean tryLock() {
		try {
			return acquire(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		// A negative time becomes zero, so only the lock methods wait without limit.
		return acquire(Math.max(0, unit.toNanos(time)));
	}

	@Override
	public void unlock() {
		if (node == null) {
			return;
		}
		try {
			op.zk.delete(node, -1);
		} catch (KeeperException e) {
			_logger.warn(e);
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			_logger.warn(e);
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} finally {
			// Cleared even if the delete fails, so a second unlock does nothing.
			node = null;
		}
	}

	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException();
	}
}
