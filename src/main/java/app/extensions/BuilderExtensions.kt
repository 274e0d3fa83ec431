/*
 * Turns nullable SDK value objects into builders, so editing can start whether or not an object
 * exists yet. Every function has the same shape: a non-null receiver gives that object's
 * newBuilder(), and null gives a fresh builder from the type's static builder(). Only the Season
 * function presets values on the fresh builder; the rest return it empty. None of them call build
 * or set any field on the builder taken from the receiver.
 */
package app.extensions

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WebProfile

/**
 * Being an extension on a nullable type, this can be called on null, and that is the case that
 * yields the empty builder.
 */
fun OriginalPath?.toOriginalPathBuilder() : OriginalPath.Builder {
    //create original path builder
    val builder = (this?.newBuilder() ?: OriginalPath.builder())
    return builder
}

fun Routing?.toRoutingBuilder() : Routing.Builder {
    //create routing builder
    val builder = (this?.newBuilder() ?: Routing.builder())
    return builder
}

/**
 * Segment.Meta is a nested type distinct from the ooi Meta and from TourPath.Meta, and each has
 * its own function here.
 */
fun Segment.Meta?.toSegmentMetaBuilder() : Segment.Meta.Builder {
    //create segment meta builder
    val builder = (this?.newBuilder() ?: Segment.Meta.builder())
    return builder
}

fun TourPath?.toTourPathBuilder() : TourPath.Builder {
    //create tour path builder
    val builder =  (this?.newBuilder() ?: TourPath.builder())
    return builder
}

fun TourPath.Meta?.toTourPathMetaBuilder() : TourPath.Meta.Builder {
    //create tour path meta builder
    val builder =  (this?.newBuilder() ?: TourPath.Meta.builder())
    return  builder
}

fun Address?.toAddressBuilder() : Address.Builder {
    //create address builder
    val builder =  (this?.newBuilder() ?: Address.builder())
    return  builder
}

fun Contact?.toContactBuilder() : Contact.Builder{
    //create contact builder
    val builder =  (this?.newBuilder() ?: Contact.builder())
    return  builder
}

/**
 * This is the ooi Meta imported above, not Segment.Meta or TourPath.Meta.
 */
fun Meta?.toMetaBuilder() : Meta.Builder {
    //create meta builder
    val builder =  (this?.newBuilder() ?: Meta.builder())
    return  builder
}

fun Metrics?.toMetricsBuilder() : Metrics.Builder {
    //create metrics builder
    val builder =  (this?.newBuilder() ?: Metrics.builder())
    return  builder
}

fun Pole?.toPoleBuilder() : Pole.Builder {
    //create pole builder
    val builder =  (this?.newBuilder() ?: Pole.builder())
    return  builder
}

fun RatingInfo?.toRatingInfoBuilder() : RatingInfo.Builder {
    //create rating info builder
    val builder =  (this?.newBuilder() ?: RatingInfo.builder())
    return  builder
}

/**
 * With no season yet, the fresh builder has all twelve months preset to Season.State.NO, so a new
 * season starts with no month marked. An existing season keeps its own month states.
 */
fun Season?.toSeasonBuilder() : Season.Builder {
    //create season builder
    val builder =  (this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO)
        .february(Season.State.NO)
        .march(Season.State.NO)
        .april(Season.State.NO)
        .may(Season.State.NO)
        .june(Season.State.NO)
        .july(Season.State.NO)
        .august(Season.State.NO)
        .september(Season.State.NO)
        .october(Season.State.NO)
        .november(Season.State.NO)
        .december(Season.State.NO))
    return  builder
}

fun SignpostInfo?.toSignpostInfoBuilder() : SignpostInfo.Builder {
    //create signpost info builder
    val builder =  (this?.newBuilder() ?: SignpostInfo.builder())
    return  builder
}

fun Texts?.toTextsBuilder() : Texts.Builder {
    //create texts builder
    val builder =  (this?.newBuilder() ?: Texts.builder())
    return  builder
}

fun TourClientEdit?.toTourClientEditBuilder() : TourClientEdit.Builder  {
    //create tour client edit builder
    val builder =  (this?.newBuilder() ?: TourClientEdit.builder())
    return builder
}

/**
 * As in the others, the builder is returned unbuilt.
 */
fun WebProfile?.toWebProfileBuilder() : WebProfile.Builder {
    //create web profile builder
    val builder =  (this?.newBuilder() ?: WebProfile.builder())
    return builder
}
