/*
 * Factory entry points: one builds a connected node-operations object, and the other two pass the
 * connect string, base path and lock name straight to a sequential-lock class and return it as a
 * java.util.concurrent.locks.Lock.
 */
package sellavex.osgi.zookeeper;

import java.util.concurrent.locks.Lock;

import sellavex.osgi.zookeeper.internal.ZookeeperOpImpl;
import sellavex.osgi.zookeeper.internal.ZookeeperSequentialLock;

public class ZookeeperUtil {
	
    /**
     * A connect string that builds no client is printed and thrown as a RuntimeException.
     */
    public static IZookeeperOp createZookeeperOp(String config,int sessionTimeout) {
    	// conn must run before any other operation, because it is what sets the client.
    	ZookeeperOpImpl op = new ZookeeperOpImpl();
        try {
			op.conn(config,sessionTimeout);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    	return op;
    }


	public static Lock createZookeeperSequentialLock(String config, String path, String lockName){
	    return new ZookeeperSequentialLock(config, path, lockName);
	}
	public static Lock createZookeeperSequentialLock(String config, String path, String lockName, int sessionTimeout){
	    return new ZookeeperSequentialLock(config, path, lockName, sessionTimeout);
	}
}
