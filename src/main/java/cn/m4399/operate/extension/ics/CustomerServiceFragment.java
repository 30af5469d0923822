package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * Customer-service page: a full-screen HTML page, launched through
 * {@link cn.m4399.operate.component.HtmlFullScreenFragment54#newCreator()}, which swaps in
 * {@link CustomerServiceFragment54} for a 54kefu address.
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment {
}
