/*
 * Opens the app as the launcher would, under Robolectric with native graphics. It prints the
 * catalog name, the owned-coin count and value, and the table laid out as text, then saves a PNG
 * of the whole window. Its rows method is the table reader that FamilyTableTest also uses.
 */
package com.pelmeno.ussrcoinvalues;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start, not a test: starts the launcher activity under Robolectric as Android starts it,
 * prints what the screen shows and writes target/screenshot.png. A plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The launch intent comes from the manifest's launcher entry, so the started class follows
		// the manifest, not a name in this file.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
		// Runs posted work so the table is filled and laid out before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Catalog: " + text(activity.findViewById(R.id.tvUpStatCatalog)));
		System.out.println("My coins: " + text(activity.findViewById(R.id.tvUpStatCoins))
				+ ", their value: " + text(activity.findViewById(R.id.tvUpStatValue)));
		System.out.println(rows((ViewGroup) activity.findViewById(R.id.table)));

		View root = activity.getWindow().getDecorView();
		// The bitmap is sized from the laid-out decor view; NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative, so the file lands under target in the working directory, which
		// must exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The table's cells as it lays them out: a line per row, the visible cells left to right. */
	static String rows(ViewGroup table) {
		Map<Integer, Map<Integer, String>> rows = new TreeMap<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			View cell = table.getChildAt(i);
			// Cells of zero width have not been laid out and are skipped.
			if (cell.getWidth() > 0) {
				// Grouping by top, then by left, in TreeMaps orders rows top to bottom and cells
				// left to right; a later child at the same place replaces an earlier one.
				rows.computeIfAbsent(cell.getTop(), top -> new TreeMap<>()).put(cell.getLeft(), text(cell));
			}
		}
		StringBuilder out = new StringBuilder();
		for (Map<Integer, String> row : rows.values()) {
			out.append(String.join(" | ", row.values())).append('\n');
		}
		return out.toString();
	}
}
