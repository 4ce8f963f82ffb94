package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush client SDK, which no registry serves: the answer to
 * {@link JPushInterface#setAlias}. Code 0 is success; the SDK also answers 6002 on a timeout.
 */
public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
