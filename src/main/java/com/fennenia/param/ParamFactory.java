/*
 * Builds WindowManager.LayoutParams for floating windows. A Builder collects position, size,
 * gravity, pixel format and flags, and create() copies them into a new LayoutParams. The
 * constructor's type argument picks the window type, soft input mode and flags: 0 and 1 are
 * presets, and any other value is used as the window type itself.
 */
package com.fennenia.param;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class ParamFactory {

	/**
	 * 默认的悬浮框Flag
	 */
	public static int FLAG_DRAGGABLE =
			//全屏显示和状态栏保持同步(窗口延伸至屏幕右侧和底部）
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|
					//窗口外侧的点击事件不获取
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
					//窗口不可获得焦点
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

	/**
	 * 可编辑的悬浮框Flag
	 */
	public static int FLAG_EDITABLE = 0;
	public static class Builder {

		/**
		 * 窗口的type类型
		 */
		private int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		/**
		 * 位置
		 */
		private int x = 0;
		private int y = 0;

		/**
		 * 宽高
		 */
		private int width = LayoutParams.WRAP_CONTENT;
		private int height = LayoutParams.WRAP_CONTENT;


		/**
		 * 位置确定的基准
		 */
		private int gravity = Gravity.LEFT|Gravity.TOP;

		/**
		 * 格式
		 */
		private int format = PixelFormat.TRANSPARENT;

		/**
		 * 悬浮框状态
		 */
		private int flags = FLAG_DRAGGABLE;

		/**
		 * 软键盘输入模式
		 */
		private int softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN|LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

		/**
		 * The type is both a preset selector and, outside 0 and 1, the real window type, so the
		 * field's TYPE_SYSTEM_ALERT default is always replaced.
		 */
		public Builder(int type) {
			this.type = type;
		}

		public Builder setX(int x) {
			this.x = x;
			return this;
		}

		public Builder setY(int y) {
			this.y = y;
			return this;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder setFormat(int format) {
			this.format = format;
			return this;
		}

		/**
		 * Flags take effect only in the default branch, so new Builder(1).setFlags(f).create()
		 * still gets FLAG_DRAGGABLE.
		 */
		public Builder setFlags(int flags) {
			this.flags = flags;
			return this;
		}

		public LayoutParams create() {
			LayoutParams layoutParams = new LayoutParams();
			switch (type){
				case 0://可编辑
					layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					layoutParams.softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN|LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
					// FLAG_EDITABLE is 0, so FLAG_NOT_FOCUSABLE is cleared and the window can take
					// focus for text input.
					layoutParams.flags = FLAG_EDITABLE;
					break;
				case 1://可拖拽移动
					layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					layoutParams.softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN|LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
					layoutParams.flags = FLAG_DRAGGABLE;
					break;
				default:
					// softInputMode has no setter, so this branch always uses its default value.
					layoutParams.type = type;
					layoutParams.softInputMode = softInputMode;
					layoutParams.flags = flags;
					break;
			}
			// Position, size, gravity and format are applied the same way for every type.
			layoutParams.x = x;
			layoutParams.y = y;
			layoutParams.width = width;
			layoutParams.height = height;
			layoutParams.gravity = gravity;
			layoutParams.format = format;
			return layoutParams;
		}
	}
}
