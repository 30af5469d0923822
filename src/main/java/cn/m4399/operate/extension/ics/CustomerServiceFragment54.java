package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The 54kefu customer-service page, the fragment that
 * {@link HtmlFullScreenFragment54.CustomerServiceCreator} launches for an address with the 54kefu
 * flag.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment54 {
}
