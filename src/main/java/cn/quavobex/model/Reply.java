package cn.quavobex.model;

/**
 * 留言 of an order
 * 
 */
public class Reply {

}
