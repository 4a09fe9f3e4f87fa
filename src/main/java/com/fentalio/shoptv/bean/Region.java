package com.fentalio.shoptv.bean;

import java.io.Serializable;

/**
 * 门店定位
 */
public class Region implements Serializable {
}
