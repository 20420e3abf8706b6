/*
 * Holds one measurement row as display-ready fields: a timestamp string, a float resistance with
 * its unit, an integer current with its unit, and four optional text columns. Rows come from plain
 * values, from values plus clamp and temperature readings, or from a packed 64-bit history word.
 * Parcelable support writes and reads the fields in one fixed order.
 */
package swiss.mostec.microohmmeterRemote;

import android.os.Parcel;
import android.os.Parcelable;

class Messwerte implements Parcelable {
    String TimeStamp;
    float R;
    String R_Unit;
    int I;
    String I_Unit;
    String CTsens;
    String I_CT;
    String TK_Alpha;
    String T_ext;

    /**
     * Leaves every string null and both numbers zero.
     */
    public Messwerte(){

    }

    /**
     * Rows without clamp or temperature data show "-" in the four optional columns.
     */
    public Messwerte(String ts1, float r_act, String r_unit, int i_act, String i_unit) {
        TimeStamp = ts1;
        R = r_act;
        R_Unit = r_unit;
        I = i_act;
        I_Unit = i_unit;
        CTsens = "-";
        I_CT = "-";
        TK_Alpha = "-";
        T_ext = "-";
    }

    public Messwerte(String ts1, float r_act, String r_unit, int i_act, String i_unit, float CTsens, float f32_UClamp, float f32_TK_Alpha, float f32_T_ext) {
        TimeStamp = ts1;
        R = r_act;
        R_Unit = r_unit;
        I = i_act;
        I_Unit = i_unit;

        // The CT columns depend only on the clamp voltage being NaN. A CTsens of zero still divides
        // and gives an infinite ratio.
        if (Float.isNaN(f32_UClamp)) {
            this.CTsens = "-";
            this.I_CT = "-";
        } else {
            this.CTsens = String.format("%.2f", CTsens);
            // I_CT is clamp voltage over sensitivity, e.g. 2.0 / 0.10 formats as "20.0".
            this.I_CT   = String.format("%.1f", (f32_UClamp / CTsens));
        }

        // The temperature columns depend only on T_ext being NaN, so a NaN TK_Alpha still formats
        // when T_ext is set.
        if (Float.isNaN(f32_T_ext)) {
            this.TK_Alpha = "-";
            this.T_ext = "-";
        } else {
            this.TK_Alpha = String.format("%.6f", f32_TK_Alpha);
            this.T_ext = String.format("%.2f", f32_T_ext);
        }

    }

    /**
     * Unpacks a packed history word: the timestamp uses bits 8-32, the resistance uses bits 33-38
     * and 49-63, and the current uses bits 39-48. The flag selects the year offset and the
     * resistance scaling.
     */
    public Messwerte(long Daten, boolean bMom3250) {

        //evaluate time stamp
        long b_minute   = (Daten >> 27) & 63; // 6bit since 0-59 Minutes
        long b_hour     = (Daten >> 22) & 31; // 5bit since 0-23 Hours
        long b_day      = (Daten >> 17) & 31; // 5bit since 1-31 Days
        long b_month    = (Daten >> 13) & 15; // 4bit since 1-12 Month
        long b_year     = (Daten >>  8) & 31; // 5bit since 0-31 Year..
        int i_year_add;                       // year offset
        if (bMom3250) i_year_add = 13;        // + 2013
        else i_year_add = 5;                  // + 2005

        // The year sum is printed as two digits after a literal "20".
        this.TimeStamp  = String.format("20%02d-%02d-%02d %02d:%02d", b_year + i_year_add, b_month , b_day, b_hour, b_minute);

        //evaluate resistance
        int Rdata1 = (int) ((Daten >> 50) & 0x3FFF);                // low 14 bits from bits 50-63
        int Rdata  = Rdata1 | (((int) ((Daten >> 33) & 0x3F)) << 14); // upper 6 bits from bits 33-38
        Rdata = Rdata & 0x7FFFFF;                                   // limit to 23 bits
        // bit 49 set: value is given in milliohm
        boolean b_mE = (((Daten >> 49) & 1) == 1);
        // Micro-ohm values are divided by 100 for the 3250 variant and by 10 otherwise. For
        // example, raw 1234 with upper bits 1 gives 17618, shown as 176.18 or 1761.8.
        if (!b_mE) {
            this.R_Unit = MOM.cStr_uE;
            if (bMom3250) {
                if (Rdata > 9999) {
                    R = (float) Rdata / 100;
                } else {
                    R = (float) Rdata / 100;
                }

            } else {
                R = (float) Rdata / 10;
            }
        } else {
            this.R_Unit = MOM.cStr_mE;
            // Raw values are milliohms divided by 1000. The raw values 1000000 and 1000001 are
            // markers that replace the value and unit.
            this.R = (float) Rdata / 1000;
            if (Rdata == 1000000) {
                this.R = Float.POSITIVE_INFINITY;
                this.R_Unit = MOM.cStr_unit_Overflow;
            }

            if (Rdata == 1000001) {
                this.R = Float.NaN;
                this.R_Unit = MOM.cStr_unit_SenseLineBroken;
            }
        }

        // The 10-bit current field gives 0 to 1023 A.
        this.I = (int) ((Daten >> 39) & 0x3FF);
        this.I_Unit = "A";

        // History words carry no clamp or temperature data.
        this.CTsens = "-";
        this.I_CT = "-";
        this.TK_Alpha = "-";
        this.T_ext = "-";
    }

    /**
     * Recreates a Messwerte from a Parcel.
     */
    public static final Parcelable.Creator<Messwerte> CREATOR = new Parcelable.Creator<Messwerte>() {
        public Messwerte createFromParcel(Parcel in) {
            return new Messwerte(in);
        }

        public Messwerte[] newArray(int size) {
            return new Messwerte[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    public Messwerte(Parcel in) {
        TimeStamp   = in.readString();
        R           = in.readFloat();
        R_Unit      = in.readString();
        I           = in.readInt();
        I_Unit      = in.readString();
        CTsens      = in.readString();
        I_CT        = in.readString();
        TK_Alpha    = in.readString();
        T_ext       = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.TimeStamp);

        dest.writeFloat(R);
        dest.writeString(this.R_Unit);

        dest.writeInt(this.I);
        dest.writeString(this.I_Unit);

        dest.writeString(this.CTsens);
        dest.writeString(this.I_CT);
        dest.writeString(this.TK_Alpha);
        dest.writeString(this.T_ext);
    }
}
