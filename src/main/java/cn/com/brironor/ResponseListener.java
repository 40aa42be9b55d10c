package cn.com.brironor;

/**
 * The type of the parent that a ResponseHandler is built for.
 */
public interface ResponseListener {
}
