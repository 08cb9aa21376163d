package com.melrodex.lunisolar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import astro.calc.core.CalculationException

/**
 * The compass picture with the directions of the sun, the moon and, when planets are on, the planets,
 * for the shown time and place. A tap switches the planets on or off.
 */
class CompassFragment : Fragment() {

    /** Told of each change of the compass mode; in quad layout it refreshes the note. */
    interface PlanetModesListener {
        fun onCompassTypeChange(compassSubType: Int, scrollPosition: Int, version: Int): Boolean
    }

    private val logTag = "Compass Fragment"
    private var listener: PlanetModesListener? = null
    private var compassView: ImageView? = null
    private var modeVersion = 0

    fun setPlModeListener(listener: PlanetModesListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.compass_frag_layout, container, false)
        compassView = view.findViewById(R.id.compass)
        // A tap flips the planets flag on the shared calculator. The picture is redrawn before the
        // listener hears of the new mode.
        compassView!!.setOnClickListener {
            val calc = LunisolarActivity.calculator
            calc.setPlanetsEnabled(!calc.planetsEnabled())
            refresh()
            // The version grows before it is sent, so every mode change reaches the listener with
            // a higher number than the last.
            modeVersion++
            listener?.onCompassTypeChange(if (calc.planetsEnabled()) 1 else 0, 0, modeVersion)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    fun refresh() {
        // Nothing is drawn until the activity holds a compass picture; the view keeps its old
        // image until then.
        val compass = LunisolarActivity.compassBitmap ?: return
        // The marks go on a mutable copy, so the shared picture stays bare and marks from an
        // earlier refresh never pile up.
        val bitmap = compass.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // A latitude of 360 or more shows the bare compass with no marks.
        if (LunisolarActivity.latitude < 360) {
            val calc = LunisolarActivity.calculator
            try {
                calc.calculate()
            } catch (e: CalculationException) {
                // A failure is only logged. The marks are still drawn from the calculator's
                // current values.
                Log.w(logTag, e.toString())
            }
            val canvas = Canvas(bitmap)
            if (calc.planetsEnabled()) {
                val data = calc.planetData()
                // Entries from index 3 of the first row are converted from radians to degrees. The
                // planets are drawn first, so the moon and the sun lie over them.
                for (i in 3 until data[0].size) mark(canvas, data[0][i] * Body.degreesPerRadian(), 0.30f, 0.035f, PLANET_COLOR)
            }
            mark(canvas, calc.moonAzimuth(), 0.40f, 0.05f, MOON_COLOR)
            // The sun is drawn last, so it covers the moon when their directions are close.
            mark(canvas, calc.sunAzimuth(), 0.40f, 0.06f, SUN_COLOR)
        }
        compassView?.setImageBitmap(bitmap)
    }

    /** a disc at the azimuth (degrees from the north through the east), at a part of the picture's size from its centre */
    private fun mark(canvas: Canvas, azimuth: Double, distance: Float, size: Float, color: Int) {
        // The shorter side sets the scale, so marks stay inside a picture that is not square. For
        // 400x300 the side is 300, so the sun sits 120px from the centre with an 18px radius.
        val side = Math.min(canvas.width, canvas.height)
        val a = Math.toRadians(azimuth)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        // Y is subtracted because canvas y grows downward. North is up and east is right: azimuth
        // 90 puts the mark straight right of the centre.
        canvas.drawCircle((canvas.width / 2 + side * distance * Math.sin(a)).toFloat(),
            (canvas.height / 2 - side * distance * Math.cos(a)).toFloat(), side * size, paint)
    }

    companion object {
        val SUN_COLOR = Color.rgb(255, 200, 0)
        val MOON_COLOR = Color.rgb(120, 170, 255)
        val PLANET_COLOR = Color.rgb(230, 60, 200)
    }
}
