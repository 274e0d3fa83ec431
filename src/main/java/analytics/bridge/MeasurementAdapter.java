/*
 * Adapts a zzee object to the zzhx interface. Each overridden method passes its arguments straight
 * to one delegate method and returns that method's value unchanged, under a different name (for
 * example zzg calls zzz and zzq calls zzE). The class keeps no state other than the delegate and
 * adds no checks, so nulls, failures and threading behave exactly as the delegate makes them.
 */
package analytics.bridge;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzee;
import com.google.android.gms.measurement.internal.zzgu;
import com.google.android.gms.measurement.internal.zzgv;
import com.google.android.gms.measurement.internal.zzhx;

import java.util.List;
import java.util.Map;

public final class MeasurementAdapter implements zzhx {

    /**
     * Set once by the constructor and the only target of every call. A null delegate is not
     * rejected here and would surface as a NullPointerException on the first call.
     */
    public final zzee delegate;

    public MeasurementAdapter(zzee delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void zza(String origin, String name, Bundle params) {
        this.delegate.zzh(origin, name, params);
    }

    /**
     * Same forwarding as zza with one extra long argument, sent to zzi rather than zzh.
     */
    @Override
    public final void zzb(String origin, String name, Bundle params, long timestamp) {
        this.delegate.zzi(origin, name, params, timestamp);
    }

    @Override
    public final Map<String, Object> zzc(String origin, String name, boolean collectCustomDimensions) {
        return this.delegate.zzB(origin, name, collectCustomDimensions);
    }

    /**
     * zze and zzf take the same listener type but reach different delegate methods, zze and zzf,
     * so swapping them changes behaviour.
     */
    @Override
    public final void zzd(zzgu listener) {
        this.delegate.zzd(listener);
    }

    @Override
    public final void zze(zzgv listener) {
        this.delegate.zze(listener);
    }

    @Override
    public final void zzf(zzgv listener) {
        this.delegate.zzf(listener);
    }

    @Override
    public final String zzg() {
        return this.delegate.zzz();
    }

    @Override
    public final String zzh() {
        return this.delegate.zzA();
    }

    @Override
    public final String zzi() {
        return this.delegate.zzx();
    }

    @Override
    public final String zzj() {
        return this.delegate.zzw();
    }

    @Override
    public final long zzk() {
        return this.delegate.zzy();
    }

    @Override
    public final void zzl(String appId) {
        this.delegate.zzu(appId);
    }

    @Override
    public final void zzm(String origin) {
        this.delegate.zzv(origin);
    }

    @Override
    public final void zzn(Bundle conditionalUserProperty) {
        this.delegate.zzk(conditionalUserProperty);
    }

    @Override
    public final void zzo(String origin, String name, Bundle params) {
        this.delegate.zzl(origin, name, params);
    }

    @Override
    public final List<Bundle> zzp(String origin, String name) {
        return this.delegate.zzm(origin, name);
    }

    @Override
    public final int zzq(String origin) {
        return this.delegate.zzE(origin);
    }

    @Override
    public final Object zzr(int id) {
        return this.delegate.zzH(id);
    }
}
