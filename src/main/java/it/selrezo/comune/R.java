package it.selrezo.comune;

public final class R
{

    private R() {}

}
