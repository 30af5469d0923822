/*
 * Hooks that ShareController calls into: submitting an entity with an asynchronous completion
 * listener, announcing readiness and submission, showing user-facing messages and reporting share
 * results.
 */
package cn.m4399.operate.main.share;

import cn.m4399.operate.support.AlListener;

import java.util.ArrayList;

interface ShareCallback {

  void submitEntity(ShareModel.ShareEntity shareEntity, AlListener<Void> listener);

  void onEntityReady(ShareModel.ShareEntity entity);

  void onShareSubmitted(ShareModel.ShareEntity entity, ArrayList<ShareModel.ItemEntity> pictures,
      ArrayList<ShareModel.ItemEntity> details);

  void showMessage(String message);

  void onShareResult(String block, ShareModel.ShareEntity shareEntity);
}
