package cp.mobile.utiles;

public class Converted {
    public Converted() {
    }

    public String int_to_binary(int entero)
    {
        String binary = Integer.toBinaryString(entero);
        return binary;
    }

    public String binary_to_ascii(String binary)
    {
        int charCode = Integer.parseInt(binary, 2);
        String ascii = String.valueOf((char)charCode);
        return ascii;
    }

    public String ascii_to_binary(String ascii)
    {
        char a = ascii.charAt(0);
        String binary = Integer.toBinaryString(a);
        return binary;
    }

    public int binary_to_int(String binary)
    {
        int entero = Integer.parseInt(binary,2);
        return entero;
    }

    public String separar_binario(String binario)
    {
        String salida = "";
        int separador = 0;
        for(int i = 0; i!= binario.length(); i++)
        {
            if(separador == 8)
            {
                salida += ",";
                separador = 0;
            }
            salida += binario.charAt(i);
            separador++;
        }

        return salida;
    }

    public String completar_binario(String binario)
    {
        int cant_num = binario.length();
        int cant_byte = cant_num / 8;
        int resto = cant_num % 8;

        if(resto != 0)
            resto = 1;
        else
            resto = 0;

        int ceros_a_agregar = (cant_byte + resto) * 8 - cant_num;
        while(ceros_a_agregar != 0) {
            binario = "0" + binario;
            ceros_a_agregar -= 1;
        }
        return binario;
    }

    public String comprimir_entero(int entero){
        Converted converted = new Converted();
        String binario = converted.int_to_binary(entero);
        String binario_completo = converted.completar_binario(binario);
        String[] bytes = converted.separar_binario(binario_completo).split(",");
        String asciis = "";

        for (String b : bytes)
        {
            asciis += converted.binary_to_ascii(b);
        }
        return asciis.replaceAll("#", "-@");
    }

    public int descomprimir_entero(String asciis){

        Converted converted = new Converted();
        String[] por_asciis = asciis.replaceAll("-@", "#").split("");
        String binario = "";

        for (String a : por_asciis)
        {
            if(!a.equals(""))
            {
                String binario_completo = converted.ascii_to_binary(a);
                binario_completo = converted.completar_binario(binario_completo);
                binario += binario_completo;
            }
        }
        int entero = converted.binary_to_int(binario);
        return entero;
    }

    public static void main(String[] args) {
        Converted converted = new Converted();
        int entero = 123456789;
        String binario;
        String binario_completo;

        System.out.println(entero);

        binario = converted.int_to_binary(entero);
        System.out.println(binario);

        binario_completo = converted.completar_binario(binario);
        System.out.println(binario_completo);

        String binario_separado = converted.separar_binario(binario_completo);
        System.out.println(binario_separado);

        String[] por_byte = binario_separado.split(",");
        String asciis = "";
        for (String b : por_byte)
        {
            String ascii = converted.binary_to_ascii(b);
            System.out.println(ascii);
            asciis += ascii + ",";
        }

        String[] por_asciis = asciis.split(",");

        String binario_completo3 = "";
        for (String a : por_asciis)
        {
            String binario2 = converted.ascii_to_binary(a);
            String binario_completo2 = converted.completar_binario(binario2);
            System.out.println(binario_completo2);
            binario_completo3 += binario_completo2;
        }

        int entero2 = converted.binary_to_int(binario_completo3);

        System.out.println(entero2);


        String entero_comprimido = converted.comprimir_entero(123456789);
        System.out.println(entero_comprimido);

        String entero_comprimido2 = converted.comprimir_entero(1);
        System.out.println(entero_comprimido2);

        int descomprimir_bug =  converted.descomprimir_entero("M}S");
        System.out.println("DESCOMPRIMIDO: " + descomprimir_bug);

        String comprimir_bug = converted.comprimir_entero(Integer.parseInt("5078355"));
        System.out.println(comprimir_bug);

        String mensaje = "999#M}S";

        mensaje = mensaje.replaceFirst("M}S", Integer.toString(5078355));
        System.out.println(mensaje);

        mensaje = mensaje.replaceFirst("5078355", "M}S");
        System.out.println(mensaje);


        comprimir_bug = converted.comprimir_entero(22833175);
        System.out.println(comprimir_bug);


        descomprimir_bug =  converted.descomprimir_entero(comprimir_bug);
        System.out.println("DESCOMPRIMIDO: " + descomprimir_bug);

        String comprimir_bug3 =  converted.comprimir_entero(28357642);
        String comprimir_bug4 =  converted.comprimir_entero(110772);

        System.out.println(comprimir_bug3);
        System.out.println(comprimir_bug4);

        System.out.println("asd");

        int descomprimir_bug3 = converted.descomprimir_entero("\u0001\u00B0\u00B4\n");
        System.out.println("DNI DESCOMPRIMIDO 3: " + descomprimir_bug3);


        int raro1 = converted.descomprimir_entero(")");
        System.out.println("raro: " + raro1);



    }
}
