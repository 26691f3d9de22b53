package com.alnotra.alnotra.Activity;

/**
 * 半透明のポップアップ・ダイアログ用のActivity
 * <p>
 * Its subclasses are declared with the translucent theme (AppTheme.Translucent), so the screen
 * beneath stays visible behind them.
 * </p>
 */
public class TranslucentActivity extends CustomActivity {
}
