/*
 * Exposes script-callable methods that place an EcgView in the current window and turn hex strings
 * into samples for it. start clears the recording and sets the status flag that send and accept
 * check; stop clears that flag. send passes its data to exeEcgFilter, which decodes, smooths and
 * downsamples 24-bit values into both the view's queue and the source recording, and records
 * peak-to-peak spans. accept passes its data to onAccept, which pulls one 16-bit value per frame
 * for the view only. report scales the recording by those spans and hands it to a library, and the
 * library's callback returns a URL plus the unscaled recording.
 */
package cn.fennolor.ecg;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zalderia.health.ECGTools;
import com.zalderia.health.IAIDataResponse;
import com.zalderia.health.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ResourceAsColor"})
public class ModuleECG extends UZModule {
    private EcgView ecgView;
    // Hex text carried between accept calls until a full frame is present.
    private String dataBuff = "";
    private Queue<Integer> ecgVals = new LinkedList<>();
    private int ecgCnt = 0;
    // Downsampled recording, capped at 5001 values by dropping the oldest; report reads it.
    private Queue<Integer> source = new LinkedList<>();
    // Peak-to-peak span of each 400-sample block, used to choose the report's gain.
    private List<Integer> peakArray = new ArrayList<>();
    private boolean status = false;
    // Sentinels outside the ±400 clamp, so the first value of a block replaces both.
    private int maxVal = -500;
    private int minVal = 500;

    public ModuleECG(UZWebView webView) {
        super(webView);
        // Loads the native library and sets up Tools before any sample reaches Tools.makeValue.
        System.loadLibrary("native_lib");
        Tools.initHeart(250);
    }

    public byte[] hexStrToByteArray(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new byte[0];
        }
        // Two hex digits per byte, so an odd trailing digit is dropped. For example, "10ff" gives
        // 0x10 and (byte) 0xff = -1; non-hex text throws NumberFormatException.
        byte[] byteArray = new byte[str.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(str.substring(i * 2, (i * 2) + 2), 16);
        }
        return byteArray;
    }

    private void onAccept(String data) {
        this.dataBuff += data;
        int pos = data.indexOf("0afa");
        // If this chunk holds the marker, the buffer restarts at it and earlier text is dropped.
        if (pos > -1) {
            this.dataBuff = data.substring(pos);
        }
        // Waits until a whole 54-character frame is buffered; after a match the frame is consumed.
        if (this.dataBuff.length() >= 54 && this.dataBuff.substring(20, 24).equals("000b")) {
            String str = this.dataBuff.substring(10, 14);
            byte[] ecg = hexStrToByteArray(str);
            // Little-endian 16 bits: for "10ff", ecg[1] = -1 shifted left is -256, and OR 16 gives
            // -240.
            int ecgVal = (ecg[0] & 255) | (ecg[1] << 8);
            // The shift pair keeps a signed 16-bit value; -240 / 100 truncates toward zero to -2.
            EcgView.addEcgData(((ecgVal << 16) >> 16) / 100);
            this.dataBuff = this.dataBuff.substring(54);
        }
    }

    // Decodes 24-bit little-endian samples, smooths them and feeds every third one to the view
    private void exeEcgFilter(String data) {
        byte[] bytes = hexStrToByteArray(data);
        if (bytes == null || bytes.length < 4) {
            return;
        }
        // Bytes 2 and 3 hold a little-endian length; subtracting 6 and dividing by 3 gives the
        // sample count, capped by the bytes after the 4-byte header. For example, 0x0f, 0x00 gives
        // 9, so 3 samples if at least 13 bytes arrived.
        int total_len = ((bytes[2] & 255) + ((bytes[3] & 255) << 8)) - 6;
        int dataCnt = Math.min(total_len / 3, (bytes.length - 4) / 3);
        int offset = 4;
        for (int i = 0; i < dataCnt; i++) {
            int val = (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8) + ((bytes[offset + 2] & 255) << 16);
            // Sign-extends from bit 23, so the bytes ff ff ff become -1.
            if ((bytes[offset + 2] & 128) != 0) {
                val |= 0xff000000;
            }
            int curVal = Tools.makeValue(val);
            if (curVal > 60000) {
                curVal = 60000;
            }
            if (curVal < -60000) {
                curVal = -60000;
            }
            // Keeps at most four recent samples for the moving average computed by smooth().
            if (this.ecgVals.size() > 3) {
                this.ecgVals.poll();
            }
            this.ecgVals.add(curVal);
            offset += 3;
            int ecgVal = smooth();
            // Only every third input sample (counts 3, 6, 9 and so on) continues, and count 0 is
            // skipped.
            if (this.ecgCnt % 3 == 0 && this.ecgCnt > 0) {
                // Dropping the oldest when above 5000, before the add below, caps the recording at
                // 5001 values.
                if (this.source.size() > 5000) {
                    this.source.poll();
                }
                // Dividing by 80 and then clamping keeps values inside the view's ±500 range:
                // 36000 becomes 450 and is cut to 400.
                ecgVal /= 80;
                if (ecgVal > 400) {
                    ecgVal = 400;
                }
                if (ecgVal < -400) {
                    ecgVal = -400;
                }
                // While fewer than 200 values are recorded the view gets zeros, a flat line,
                // although the real value is still recorded.
                if (this.source.size() < 200) {
                    EcgView.addEcgData(0);
                } else {
                    EcgView.addEcgData(ecgVal);
                    Log.e("ecgVal", String.valueOf(ecgVal));
                }
                this.maxVal = ecgVal > this.maxVal ? ecgVal : this.maxVal;
                this.minVal = ecgVal < this.minVal ? ecgVal : this.minVal;
                this.source.add(ecgVal);
            }
            this.ecgCnt++;
            // Every 400 input samples, about 133 recorded values, the block's span is stored if
            // positive and the extremes are reset.
            if (this.ecgCnt % 400 == 0) {
                int vpp = this.maxVal - this.minVal;
                if (vpp > 0) {
                    this.peakArray.add(vpp);
                }
                this.minVal = 500;
                this.maxVal = -500;
            }
        }
    }

    private int smooth() {
        int ret = 0;
        Iterator<Integer> it = this.ecgVals.iterator();
        while (it.hasNext()) {
            ret += it.next();
        }
        // A value is always added just before each call, so the size is at least 1. Integer mean:
        // 10, 20, 30 and 41 give 101 / 4 = 25.
        return ret / this.ecgVals.size();
    }

    // Scales the recorded wave so that the trimmed mean peak-to-peak amplitude reaches at least 120
    private List<Integer> scaledRecording() {
        List<Integer> result = new ArrayList<>();
        // Sorts peakArray in place, so it stays sorted after the report.
        Collections.sort(this.peakArray);
        float avg_val = 0.0f;
        int sum = 0;
        int cnt = 0;
        if (this.peakArray.size() > 11) {
            // Trimmed mean that skips the 5 smallest and 10 largest spans. With 12 to 15 spans the
            // loop does not run, avg_val becomes NaN and the ratio below stays 1; with 16 spans
            // only the sixth smallest is averaged.
            for (int i = 5; i < this.peakArray.size() - 10; i++) {
                sum += this.peakArray.get(i);
                cnt++;
            }
            avg_val = (sum * 1.0f) / cnt;
        }
        // Only amplifies; e.g. average 60 doubles every value, an average above 120, or none from
        // fewer than 12 spans, leaves them unchanged.
        float adj_ratio = (avg_val > 0.0f && avg_val < 120.0f) ? 120.0f / avg_val : 1.0f;
        ArrayList<Integer> lstSource = new ArrayList<>(this.source);
        int len_of_list = lstSource.size();
        // The first 330 recorded values are left out, so the result holds source.size() - 330
        // values, or none when there are 330 or fewer.
        int offset = 330;
        while (offset < len_of_list) {
            // For example, a ratio of 1.5 turns 300 into 450, which is clamped to 400.
            int val = (int) (lstSource.get(offset) * adj_ratio);
            if (val > 400) {
                val = 400;
            } else if (val < -400) {
                val = -400;
            }
            result.add(val);
            offset++;
        }
        return result;
    }

    public void jsmethod_open(UZModuleContext moduleContext) {
        int marginTop = moduleContext.optInt("marginTop");
        int height = moduleContext.optInt("height");
        // Replaces any view already open, so repeated opens leave a single view.
        if (this.ecgView != null) {
            removeViewFromCurWindow(this.ecgView);
        }
        this.ecgView = new EcgView(getContext());
        this.ecgView.setBackgroundColor(android.R.color.holo_blue_dark);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        params.leftMargin = 0;
        params.topMargin = marginTop;
        insertViewToCurWindow(this.ecgView, params);
    }

    public void jsmethod_close(UZModuleContext moduleContext) {
        removeViewFromCurWindow(this.ecgView);
        this.ecgView = null;
    }

    public void jsmethod_start(UZModuleContext moduleContext) {
        // Clears the recording, the spans and the sample count before enabling input.
        this.source.clear();
        this.peakArray.clear();
        this.ecgCnt = 0;
        this.status = true;
    }

    public void jsmethod_stop(UZModuleContext moduleContext) {
        this.status = false;
    }

    public void jsmethod_send(UZModuleContext moduleContext) {
        String data = moduleContext.optString("data");
        // Input is dropped unless start has been called and stop has not been called since.
        if (this.status) {
            exeEcgFilter(data);
        }
    }

    public void jsmethod_accept(UZModuleContext moduleContext) {
        String data = moduleContext.optString("data");
        if (this.status) {
            onAccept(data);
        }
    }

    public void jsmethod_report(final UZModuleContext moduleContext) {
        // Missing fields fall back to the defaults given here.
        String device = moduleContext.optString("device", "123456");
        int age = moduleContext.optInt("age", 20);
        int sex = moduleContext.optInt("gender", 9);
        String name = moduleContext.optString("name", "匿名");
        int heart = moduleContext.optInt("heart", 0);
        int maxBP = moduleContext.optInt("maxBP", 0);
        int minBP = moduleContext.optInt("minBP", 0);
        // The library gets the scaled recording, while the callback below returns the unscaled
        // source and its size at the time the callback runs.
        ECGTools.writeForAI(scaledRecording(), device, age, sex, name, heart, maxBP, minBP);
        ECGTools.setIaiDataResponse(new IAIDataResponse() {
            @Override
            public void onAIUrlResponse(String url) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("url", url);
                    obj.put("size", ModuleECG.this.source.size());
                    obj.put("data", ModuleECG.this.source);
                    moduleContext.success(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
