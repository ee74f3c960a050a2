/*
 * Build-wide constants naming the shop's endpoint and whether it is enabled.
 */
package ru.zennoto.skybreak.patrol;

final class BuildChannel {
  static final String SHOP_ENDPOINT = System.getProperty("skybreak.shop", "https://shop.patrol.example");

  static final boolean SHOP_ENABLED = true;
}
