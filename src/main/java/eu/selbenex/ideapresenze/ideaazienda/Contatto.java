/*
 * Serializable contact details tied to a customer by codiceCliente: phone numbers, email, web,
 * fax, notes and a flag marking the default contact.
 */
package eu.selbenex.ideapresenze.ideaazienda;

import java.io.Serializable;

public class Contatto implements Serializable {
    public Number codiceCliente;
    public int tipoDocumento;
    public String email;
    public String telefono;
    public String telefono2;
    public String telefono3;
    public String qualifica;
    public boolean isPredefinito;
    public String ca;
    public String web;
    public String telefax;
    public String annotazioni;
}
