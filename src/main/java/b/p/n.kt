package b.p

open class n
