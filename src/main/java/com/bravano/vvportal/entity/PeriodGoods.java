package com.bravano.vvportal.entity;

import java.io.Serializable;

public class PeriodGoods implements Serializable {
}
