package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;

/**
 * Has a table (the id column of Persistent) but no data yet.
 */
public class YBProperty extends Persistent {

}
