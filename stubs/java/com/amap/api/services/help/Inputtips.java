// Stand-in for the AMap search SDK: input tips for typed text, the places and bus lines of the
// stand-in's list (StandInPlaces) whose name holds it, answered on the main looper with code 1000.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public final class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final InputtipsListener listener;
    private InputtipsQuery query;

    public Inputtips(Context context, InputtipsListener listener) {
        this.listener = listener;
    }

    public void setQuery(InputtipsQuery query) {
        this.query = query;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<Tip>();
        String kw = query.keyword == null ? "" : query.keyword.trim();
        if (!kw.isEmpty() && StandInPlaces.inCity(query.city)) {
            for (StandInPlaces.Place p : StandInPlaces.PLACES)
                if (p.name.contains(kw))
                    tips.add(new Tip(p.id, p.name, p.district + p.address));
            for (StandInPlaces.Line l : StandInPlaces.LINES)
                if (l.name.contains(kw))
                    tips.add(new Tip(l.id, l.name, ""));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onGetInputtips(tips, 1000);
            }
        });
    }
}
