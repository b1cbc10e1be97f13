package sellavex.osgi.zookeeper;

import java.util.List;

/**
 * Path operations wrap library and server failures in a plain Exception; callers cannot tell a
 * missing node from a lost connection by type.
 */
public interface IZookeeperOp {

    /**
     * @Description: 退出zookeeper
     * @throws Exception : 
     * @return void : 
     */
    public void close() throws Exception;
    
    /**
     * @Description: 创建节点，如果父节点不存在，则创建父节点（持久化节点）
     * @param path 节点数据路径
     * @throws Exception : 
     * @return void : 
     */
    public void createPersistent(String path, byte data[]) throws Exception;
    
    /**
     * @Description: 删除节点
     * @param path 节点路径（这里只删除当前路径对应的节点，如果该节点下有子节点，则无法删除）
     * @throws Exception : 
     * @return void : 
     */
    public void delete(String path) throws Exception;
    
    /**
     * @Description: 删除节点和子节点
     * @param path 节点路径（删除该路径对应的节点）
     * @throws Exception : 
     * @return void : 
     */
    public void deleteAll(String path) throws Exception;
    
    /**
     * @Description: 删除子节点
     * @param path 节点路径（删除该路径对应的节点的子节点，不删除该节点）
     * @throws Exception : 
     * @return void : 
     */
    public void deleteChild(String path) throws Exception;
        
    /**
     * @Description: 判断file是否存在，存在返回true，否则返回false
     * @param path 节点路径
     * @return true or false
     * @throws Exception : 
     * @return boolean : 
     */
    public boolean exists(String path)  throws Exception;
    
    /**
     * @Description: 返回指定的子节点
     * @param path 节点路径
     * @return 返回该节点下的所有子节点
     * @throws Exception : 
     * @return List<String> : 
     */
    public List<String> childs(String path)  throws Exception;
}
