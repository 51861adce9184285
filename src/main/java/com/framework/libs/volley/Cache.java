package com.framework.libs.volley;

import java.util.Collections;
import java.util.Map;

/**
 * Storage for parsed HTTP responses by key. get returns null on a miss.
 */
public interface Cache {
	/**
	 * 检索一个缓存条目 Retrieves an entry from the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @return An {@link Entry} or null in the event of a cache miss
	 */
	public Entry get(String key);

	/**
	 * 添加或替换条目来自缓存 Adds or replaces an entry to the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param entry
	 *            Data to store and metadata for cache coherency, TTL, etc.
	 */
	public void put(String key, Entry entry);

	/**
	 * 执行任何必需的初始化对这个缓存检索。 Performs any potentially long-running actions needed to
	 * initialize the cache.
	 */
	public void initialize();

	/**
	 * 使用一个缓存条目无效（如果有的话） Invalidates an entry in the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param fullExpire
	 *            True to fully expire the entry, false to soft expire
	 */
	public void invalidate(String key, boolean fullExpire);

	/**
	 * 从缓存中删除一个条目 Removes an entry from the cache.
	 * 
	 * @param key
	 *            Cache key
	 */
	public void remove(String key);

	/**
	 * 空缓存 Empties the cache.
	 */
	public void clear();

	/**
	 * 数据和元数据的缓存条目 Data and metadata for an entry returned by the cache.
	 */
	public static class Entry {
		/** 要返回HTTP缓存响应数据 **/
		public byte[] data;

		/** ETag for cache coherence 实体标签缓存 **/
		public String etag;

		/** Date of this response as reported by the server. 服务器响应日期 **/
		public long serverDate;

		/** TTL for this record. 过期 **/
		public long ttl;

		/** Soft TTL for this record. 软过期 **/
		public long softTtl;

		/** Immutable response headers as received from server; must be non-null. 头数据 **/
		public Map<String, String> responseHeaders = Collections.emptyMap();

		/** True if the entry is expired. 是否过期**/
		public boolean isExpired() {
			// ttl is an absolute time in epoch milliseconds. The entry is expired once the current
			// clock passes it.
			return this.ttl < System.currentTimeMillis();
		}

		/** True if a refresh is needed from the original data source. 需要软刷新**/
		public boolean refreshNeeded() {
			// Past softTtl but before ttl, the entry can still be served while a refresh is
			// fetched. Such a response is marked intermediate.
			return this.softTtl < System.currentTimeMillis();
		}
	}

}
