/*
 * Fits a linear least-squares model y ≈ Σ cᵢ·fᵢ(x) to sample points over a chosen set of basis
 * functions, then evaluates the fitted sum at new x. initLinearRegression builds the normal
 * equations from scalarProduct and weightedSum and passes them to solve. It then stores the basis
 * copy, the coefficients and the initialized flag that getValue checks. Each init replaces the
 * previous fit, and the static test methods run sample fits and print results.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import java.util.Arrays;

public class Regression {
    public static class DoublePoint{
        private double x;
        private double y;
        public DoublePoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
        public double getX(){
            return x;
        }
        public double getY(){
            return y;
        }
    }
    public interface Function {
        double calculate(double x);
    }
    public static class FunctionConstant implements Function {
        public double calculate(double x) {
            return 1.0D;
        }
    }
    /**
     * Math.pow with exponent 0 yields 1 for every x, including 0.
     */
    public static class FunctionPolynom implements Function {
        private int exponent;
        public FunctionPolynom(int exponent) {
            this.exponent = exponent;
        }
        public double calculate(double x) {
            return Math.pow(x, this.exponent);
        }
    }
    public static class FunctionEXP implements Function {
        public double calculate(double x) {
            return Math.exp(x);
        }
    }
    public static class FunctionSIN implements Function {
        private double frequency;
        public FunctionSIN() {
            this.frequency = 1.0D;
        }
        public FunctionSIN(double frequency) {
            this.frequency = frequency;
        }

        public double calculate(double x) {
            return Math.sin(this.frequency * x);
        }
    }
    public static class FunctionCOS implements Function {
        public double calculate(double x) {
            return Math.cos(x);
        }
    }
    /**
     * For x ≤ 0 Math.log returns NaN or -Infinity, which then flows into the normal equations.
     */
    public static class FunctionLOG implements Function {
        public double calculate(double x) {
            return Math.log(x);
        }
    }
    /**
     * coefficients[i] pairs with basis[i]; both have length k after an init.
     */
    private double[] coefficients;
    private Function[] basis;
    private boolean initialized = false;
    public Regression() {
    }
    public void initLinearRegression(DoublePoint[] points, Function[] basis) {
        int k = basis.length;
        this.basis = Arrays.copyOf(basis, basis.length);
        // Column-major augmented matrix: m[c][r] is row r, column c, so columns 0..k-1 hold the
        // Gram matrix of the basis over the points and column k the right-hand side.
        double[][] m = new double[k + 1][k];
        coefficients = new double[k];

        // Entries ⟨fᵢ,fⱼ⟩ = Σ fᵢ(x)fⱼ(x) form a symmetric matrix, so swapping row and column
        // orientation does not change it.
        for(int i = 0; i < k; ++i) {
            for(int x = 0; x < k; ++x) {
                m[i][x] = this.scalarProduct(basis[i], basis[x], points);
            }
        }

        for(int i = 0; i < k; ++i) {
            m[k][i] = this.weightedSum(basis[i], points);
        }

        // If solve throws, coefficients keeps the zero-filled array allocated above, and getValue
        // throws until a later init succeeds.
        try {
            coefficients = solve(m, k);
            initialized = true;
        } catch (RuntimeException e) {
            initialized = false;
            return;
        }
    }
    /**
     * Returns Σ coefficients[i]·basis[i](x); with an empty basis that sum is 0.
     */
    public double getValue(double x) {
        double value;
        if(!initialized) {
            throw new IllegalArgumentException("ForecastAssistent not initialized yet");
        } else {
            value = 0.0D;

            for(int i = 0; i < coefficients.length; ++i) {
                value += coefficients[i] * basis[i].calculate(x);
            }

            return value;
        }
    }

    private double scalarProduct(Function A, Function B, DoublePoint[] points) {
        double scalar = 0.0D;

        for(int i = 0; i < points.length; ++i) {
            double x = points[i].getX();
            scalar += A.calculate(x) * B.calculate(x);
        }
        return scalar;
    }

    private double weightedSum(Function basis, DoublePoint[] points) {
        double sum = 0.0D;
        for(int i = 0; i < points.length; ++i) {
            double x = points[i].getX();
            sum += points[i].getY() * basis.calculate(x);
        }
        return sum;
    }
    // Gauss-Jordan elimination on the column-wise stored normal equations; the last column holds the solution
    private double[] solve(double[][] m, int k) {

        for(int row = 0; row < k; ++row) {
            double scale = m[row][row];
            // Rows are never swapped, so the fit fails whenever the current diagonal entry is
            // exactly 0, for example with more basis functions than distinct x values.
            if(scale == 0.0D) {
                throw new RuntimeException("Punkte sind nicht normierbar");
            }

            // Dividing row `row` through every column, right-hand side included, makes the pivot
            // 1.
            for(int act = 0; act < m.length; ++act) {
                m[act][row] /= scale;
            }

            // Forward pass: clears the entries below the pivot, leaving an upper triangle with
            // unit diagonal.
            for(int act = row + 1; act < k; ++act) {
                double factor = m[row][act];

                for(int x = 0; x < m.length; ++x) {
                    m[x][act] -= factor * m[x][row];
                }
            }
        }

        // Backward pass: clears the entries above each pivot, from the last row up, leaving the
        // solution in column k.
        for(int row = k - 1; row > 0; --row) {
            for(int act = row - 1; act >= 0; --act) {
                double factor = m[row][act];

                for(int i = 0; i < m.length; ++i) {
                    m[i][act] -= factor * m[i][row];
                }
            }
        }

        // Example from main with points (1,0),(0,1) and basis 1, x: rows [2 1 | 1] and [1 1 | 0]
        // become [1 .5 | .5] and [0 1 | -1], then back-substitution gives [1 0 | 1]. The
        // coefficients are therefore 1 and -1, and getValue(2) returns -1.
        return m[k];
    }
    public boolean isInitialized() {
        return this.initialized;
    }
    public static void main(String[] args) {
        Regression test = new Regression();
        DoublePoint[] points = new DoublePoint[]{
                new DoublePoint(20.0D, 0.0D),
                new DoublePoint(16.0D, 3.0D),
                new DoublePoint(15.0D, 7.0D),
                new DoublePoint(16.0D, 4.0D),
                new DoublePoint(13.0D, 6.0D),
                new DoublePoint(10.0D, 10.0D)};
        Function[] basis = new Function[]{new FunctionConstant(), new FunctionPolynom(1)};
        test.initLinearRegression(points, basis);
        System.out.println(test.getValue(0.0D));
        Function[] basis2 = new Function[]{new FunctionPolynom(2), new FunctionPolynom(1), new FunctionConstant()};
        points = new DoublePoint[]{new DoublePoint(-1.0D, 0.0D), new DoublePoint(0.4D, -0.84D), new DoublePoint(2.0D, 3.0D)};
        test.initLinearRegression(points, basis2);
        System.out.println(test.getValue(0.0D));
        points = new DoublePoint[]{new DoublePoint(1.0D, 0.0D), new DoublePoint(0.0D, 1.0D)};
        basis = new Function[]{new FunctionConstant(), new FunctionPolynom(1)};
        test.initLinearRegression(points, basis);
        System.out.println(test.getValue(2.0D));
        // With two points and three basis functions the third pivot becomes 0, so this init leaves
        // the model uninitialized and the following getValue throws IllegalArgumentException.
        basis2 = new Function[]{new FunctionConstant(), new FunctionPolynom(1), new FunctionPolynom(2)};
        test.initLinearRegression(points, basis2);
        System.out.println(test.getValue(2.0D));
        
    }
    /**
     * The points equal sin(πx/2) at x = 1..8, so the single coefficient comes out near 1 and the
     * printed values are near 1, 0 and -1.
     */
    public static void sinTest1(Regression test){
    	
        DoublePoint[] trainingPoints = new DoublePoint[]{
                new DoublePoint(1.0D, 1.0D),
                new DoublePoint(2.0D, 0.0D),
                new DoublePoint(3.0D, -1.0D),
                new DoublePoint(4.0D, 0.0D),
                new DoublePoint(5.0D, 1.0D),
                new DoublePoint(6.0D, 0.0D),
                new DoublePoint(7.0D, -1.0D),
                new DoublePoint(8.0D, 0.0D),
        };

        Function[] basis = new Function[]{new FunctionSIN(Math.PI/2.0)};
        test.initLinearRegression(trainingPoints, basis);

        System.out.println(test.getValue(9.0D));
        System.out.println(test.getValue(10.0D));
        System.out.println(test.getValue(11.0D));
    }
    public static void sinTest2(Regression test){
    	
        DoublePoint[] trainingPoints = new DoublePoint[]{
                new DoublePoint(1.0D, 1.0D),
                new DoublePoint(2.0D, 0.0D),
                new DoublePoint(3.0D, -1.0D),
                new DoublePoint(4.0D, 0.0D),
                new DoublePoint(5.0D, 1.0D),
                new DoublePoint(6.0D, 0.0D),
                new DoublePoint(7.0D, -1.0D),
                new DoublePoint(8.0D, 0.0D),
        };

        Function[] basis = new Function[]{new FunctionSIN(1.0),new FunctionSIN(Math.PI),new FunctionSIN(Math.PI/2.0),new FunctionSIN(Math.PI/4.0)};
        test.initLinearRegression(trainingPoints, basis);
        // Reads the private coefficients directly, which is allowed inside the same class.
        for(int i= 0;i<test.coefficients.length;i++){
        	System.out.println(test.coefficients[i]);
        }
        System.out.println("");
        System.out.println(test.getValue(9.0D));
        System.out.println(test.getValue(10.0D));
        System.out.println(test.getValue(11.0D));
    }
    
}
