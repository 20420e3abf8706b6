package swiss.mostec.microohmmeterRemote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=Start): MessungActivity under Robolectric, linked to the device
 * stand-in, with what its screen shows once connected printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        new DeviceStub().attach();

        MessungActivity activity = Robolectric.buildActivity(MessungActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view)
    {
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
        else if (view instanceof TextView)
        {
            String str_Name = (view.getId() != View.NO_ID) ? view.getResources().getResourceEntryName(view.getId()) : "";
            String str_Checked = (view instanceof CheckBox) ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.printf("%-18s %s%s%s%n", str_Name, str_Checked, ((TextView) view).getText(), view.isEnabled() ? "" : " (disabled)");
        }
    }
}
