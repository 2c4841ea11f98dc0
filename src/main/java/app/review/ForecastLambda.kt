/*
 * Gives no forecast, because forecast returns null whatever inputs it gets.
 */
package app.review

import com.altatix.bugreview.qa.ImpactForecast

class ForecastLambda {
    suspend fun forecast(inputs: List<ForecastInput>): ImpactForecast.Forecast? = null
}
