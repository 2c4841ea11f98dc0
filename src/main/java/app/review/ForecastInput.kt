package app.review

/** One input of an impact forecast. This build has no forecast. */
class ForecastInput
