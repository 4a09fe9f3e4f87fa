package com.fentalio.shoptv.bean;

import java.io.Serializable;

/**
 * 分页信息
 */
public class Page implements Serializable {
}
