/*
 * Wraps one ZooKeeper client to create, test, list and delete nodes by path, turning every
 * KeeperException or InterruptedException into a plain Exception. The client field is set only by
 * conn, so conn must be called before any other method, and close skips the client while it is
 * unset. createPersistent walks the path and makes missing ancestors before the leaf. deleteAll
 * and deleteChild recurse through childs and exists down to delete. The class is also its own
 * watcher, and its callback ignores every event.
 */
package sellavex.osgi.zookeeper.internal;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

import sellavex.osgi.zookeeper.IZookeeperOp;

public class ZookeeperOpImpl implements IZookeeperOp, Watcher {

	private static Logger _logger = LogManager.getLogger(ZookeeperOpImpl.class);

	
	// zookeeper
	ZooKeeper zk;

	public void conn(String config,int sessionTimeout) throws Exception {
			if (config == null || (config = config.trim()).equals("")) {
				throw new Exception("config is null.");
			}
			try {
				zk = new ZooKeeper(config, sessionTimeout, this);
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception(e);
			}
	}

	@Override
	public void close() throws Exception{
		if (zk != null) {
			try {
				zk.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new Exception(e);
			}
		}
	}

	@Override
	public void createPersistent(String path, byte[] data) throws Exception {
		if (path == null || (path = path.trim()).equals("")) {
			throw new Exception("path is null.");
		}
		if (!path.startsWith("/")) {
			throw new Exception("path start with '/'.");
		}
		// Trailing slashes are stripped, so "/a/b/" and "/a/b//" both become "/a/b".
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		try {
			// Example "/apps/config/x": index 5 makes "/apps", then 12 makes "/apps/config", then
			// -1 ends the loop and the leaf is made below. A path with one segment skips the loop.
			// Each ancestor created here gets the same data as the leaf.
			int index = path.indexOf("/", 1);
			String dir = null;
			// create each missing parent node first
			while (index > 1) {
				dir = path.substring(0, index);
				if (!exists(dir)) {
					zk.create(dir, data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
				}
				index = path.indexOf("/", index + 1);
			}
			if (!exists(path)) {
				zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
		} catch (KeeperException.NodeExistsException e) {
			// another client created a node between exists and create; go on from what now exists
			createPersistent(path, data);
		} catch (KeeperException e) {
			e.printStackTrace();
			throw new Exception(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	@Override
	public void delete(String path) throws Exception {
		try {
			// Version -1 matches any node version, and the call fails if the node has children or
			// does not exist.
			zk.delete(path, -1);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new Exception(e);
		} catch (KeeperException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	@Override
	public void deleteAll(String path) throws Exception {

		// A missing path is a no-op. Children are removed depth first because ZooKeeper refuses to
		// delete a node that still has children.
		if (!exists(path)) {
			return;
		}
		List<String> child = this.childs(path);
		if (child != null && child.size() > 0) {
			for (String c : child) {
				deleteAll(path + "/" + c);
			}
		}
		delete(path);
	}

	@Override
	public void deleteChild(String path) throws Exception {
		List<String> child = this.childs(path);
		if (child == null) {
			return;
		}
		for (String c : child) {
			deleteAll(path + "/" + c);
		}
	}

	@Override
	public boolean exists(String path) throws Exception {
		Stat stat = null;
		try {
			// No watch is set, and a null Stat means the node is absent.
			stat = zk.exists(path, false);
		} catch (KeeperException e) {
			_logger.warn(e);
			throw new Exception(e);
		} catch (InterruptedException e) {
			_logger.warn(e);
			throw new Exception(e);
		}
		if (stat == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public List<String> childs(String path) throws Exception {
		try {
			return zk.getChildren(path, false);
		} catch (KeeperException e) {
			e.printStackTrace();
			throw new Exception(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Receives the connection and session events for the client built in conn, and none of them
	 * are acted on.
	 */
	public void process(WatchedEvent event) {
	}
	
	public static void main(String args[]){
		ZookeeperOpImpl op= new ZookeeperOpImpl();
		try {
			op.conn("127.0.0.1:2181", 6000000);
			op.createPersistent("/apps/config/wellFactors", new byte[]{});
			System.out.println(op.exists("/apps/config/wellFactors"));
			op.delete("/apps/config/wellFactors");
			System.out.println(op.exists("/apps/config/wellFactors"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
