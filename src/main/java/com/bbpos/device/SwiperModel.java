/*
 * Public enum of five swiper model constants with no fields or methods.
 */
package com.bbpos.device;

public enum SwiperModel {
    NORMAL,
    MOTOROLA,
    NexusOneWithOldSwiper,
    DiffNew2K,
    DiffNew4K
}
